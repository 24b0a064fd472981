/*
 * Builds real estate pledger records from cadastre ownership shares, attaches them to asset items
 * and functional units, and tries to match each share owner to a partner. Creation runs through
 * setPledger or createPledgersAfterRefreshFromCadastre into createPledger(share), which calls
 * identifyPledger and initPladgerOwnerTypePledger. Identification runs identifyPledger, then
 * getRealEstateShare, isIdentificationSuccessful and identifyRealEstateOwner, which tries a local
 * partner lookup first and an external client search second. The state strings "INITIAL",
 * "UNIDENTIFIED" and "IDENTIFIED" decide which pledgers identification will touch. Every save uses
 * the MethodExecutionContext held in MethodExecutionContextTreadLocal.
 */
package cz.talberia.colmanejb.partnerrole.realestatepledger;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRoleGen;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.realestateshare.RealEstateShareManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.OrganizationServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PersonServiceWrapper;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityNotFoundException;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless EJB; the only per-instance state is the two search wrappers built in postConstruct,
 * which hold no per-call data here.
 */
@Stateless
public class RealEstatePledgerManagerBean extends AbstractManager implements RealEstatePledgerManager
{

    protected static final Logger logger = LoggerFactory.getLogger(RealEstatePledgerManagerBean.class);

    @EJB
    private DescriptionManager descriptionManager;

    @EJB
    private PartnerManager partnerManager;

    @EJB
    private CollateralManager collateralManager;

    /**
     * Used by identifyRealEstateOwner for the external person search when no local Person matches
     * the personal id.
     */
    private PersonServiceWrapper personServiceWrapper;

    /**
     * Used by identifyRealEstateOwner for the external organization search when no local
     * Organization matches the registration number.
     */
    private OrganizationServiceWrapper organizationServiceWrapper;
    
    /**
     * Creates the wrappers directly, since they are not injected, so they exist before any
     * business method runs.
     */
    @PostConstruct
    public void postConstruct()
    {
        personServiceWrapper = new PersonServiceWrapper();
        organizationServiceWrapper = new OrganizationServiceWrapper();
    }

    @Override
	public RealEstateAssetItem getRealEstateAssetItem(Long realEstatePledgerId)
	{
		// Starts from the pledger and returns its asset item, fetch-joining the item's pledgers so
		// that collection can be read after the query; distinct folds the duplicate rows the fetch
		// join produces.
		String jpql = " select distinct reAsset from RealEstatePledger pledger "
				+ "left join pledger.realEstateAssetItem reAsset left join fetch reAsset.realEstatePledgers "
				+ "where pledger.id = ? ";
		RealEstateAssetItem item = runJPQLQueryWithSingleResult(jpql, RealEstateAssetItem.class,
				new Object[] { realEstatePledgerId });

		return item;
	}

    public RealEstatePledger loadPledgerWithPartners(Long realEstatePledgerId) {
    	// Fetch-joins both partner slots so callers can read partner and sjmPartner without
    	// further lazy loading.
    	String jpql = " select distinct pledger from RealEstatePledger pledger "
                + "left join fetch pledger.partner "
                + "left join fetch pledger.sjmPartner "
                + "where pledger.id = ? ";
    	RealEstatePledger realEstatePledger = runJPQLQueryWithSingleResult(jpql, RealEstatePledger.class,
                new Object[] { realEstatePledgerId });
        return realEstatePledger;
    }

    @Override
    public boolean checkPartnerInExistingPledgers(RealEstatePledger newPledger, RealEstateAssetItem realEstateAssetItem) {
        // Returns true only when at least two existing pledgers of the item match newPledger, so
        // one match yields false and a second yields true. A pledger matches when its partner has
        // the same id as newPledger's partner, or, if newPledger has no partner, when both pledger
        // descriptions are non-null and equal. Its sjm partner must also match: both null, or the
        // same id. Existing pledgers with no partner never count, and a null item gives false.
        boolean found = false;
        if (realEstateAssetItem != null) {
            List<RealEstatePledger> existingPledgers = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class).getPledgers(realEstateAssetItem.getId());
            if (existingPledgers != null) {
                int count = 0;
                for (RealEstatePledger oneRealEstatePledger : existingPledgers) {
                    if (oneRealEstatePledger != null) {
                        Partner oneRealEstatePledgerPartner = oneRealEstatePledger.getPartner();
                        Partner oneRealEstatePledgerSJMPartner = oneRealEstatePledger.getSjmPartner();
                        if (oneRealEstatePledgerPartner != null) {
                            Partner newPledgerPartner = newPledger.getPartner();
                            if (((newPledgerPartner != null && oneRealEstatePledgerPartner.getId().equals(newPledgerPartner.getId())) 
                                   || (newPledgerPartner == null && oneRealEstatePledger.getPledgerDescription() != null && newPledger.getPledgerDescription() != null &&
                                         oneRealEstatePledger.getPledgerDescription().equals(newPledger.getPledgerDescription())))) {
                                if (((newPledger.getSjmPartner() == null && oneRealEstatePledgerSJMPartner == null) || 
                                        (newPledger.getSjmPartner() != null && oneRealEstatePledgerSJMPartner != null &&
                                         newPledger.getSjmPartner().getId().equals(oneRealEstatePledgerSJMPartner.getId())))) {
                                    count++;
                                    if (count > 1) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } 

        return found;
    }

	/**
	 * The item and its property certificate are dereferenced here before the overload's null
	 * check, so both must be non-null.
	 */
	@Override
	public void setPledger(RealEstateAssetItem item) {
		setPledger(item, item.getPropertyCertificate().getRealEstateShares());
	}

	private void setPledger(RealEstateAssetItem item, Set<RealEstateShare> realEstateShares) {
		if (null == item) {
			return;
		}
		// Creates one pledger per share; each pledger is already saved once inside createPledger.
		Collection<RealEstatePledger> pledgers = createPledger(realEstateShares);

		if (null == item.getRealEstatePledgers()) {
			item.setRealEstatePledgers(new HashSet<RealEstatePledger>());
		}

		item.getRealEstatePledgers().addAll(pledgers);

		FunctionalUnit functionalUnit = null;
		// A functional unit asset is reloaded with find so the managed instance's pledger set is
		// the one that gets updated.
		if (item.getAsset() instanceof FunctionalUnit) {
			functionalUnit = (FunctionalUnit) item.getAsset();
			functionalUnit = find(FunctionalUnit.class, functionalUnit.getId());

			if (null == functionalUnit.getRealEstatePledgers()) {
				functionalUnit.setRealEstatePledgers(new HashSet<RealEstatePledger>());
			}
			functionalUnit.getRealEstatePledgers().addAll(pledgers);
		}

		// One context from the thread-local is shared by every save below. Pledgers are linked and
		// saved before the functional unit and the item that hold them.
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();

		for (RealEstatePledger pledger : pledgers) {
			pledger.setFunctionalUnit(functionalUnit);
			pledger.setRealEstateAssetItem(item);
			save(pledger, context);
		}

		save(functionalUnit, context);
		save(item, context);
	}

	public Set<RealEstateShare> getPledgerCandidates(PropertyCertificate propertyCertificate) {
		// Reloads the certificate, and calling size() forces its lazy asset item collection to
		// load.
		propertyCertificate = find(PropertyCertificate.class, propertyCertificate.getId());
		propertyCertificate.getRealEstateAssetItems().size();

		Set<RealEstateShare> result = new HashSet<>();

		// With exactly one share, that share is the only candidate whoever owns it. With zero or
		// several shares, only shares whose first owner is a loan partner qualify, so three shares
		// with one owned by the main debtor give one candidate.
		if (propertyCertificate.getRealEstateShares().size() == 1) {
			result.addAll(propertyCertificate.getRealEstateShares());
		} else {
			result.addAll(getLoanPartnerOwners(propertyCertificate));
		}
		return result;
	}

	@Override
	public void createPledgersAfterRefreshFromCadastre(PropertyCertificate propertyCertificate, Set<RealEstateShare> pledgerCandidates) {
		// A null certificate or an empty candidate set creates nothing.
		if(propertyCertificate == null || CollectionUtils.isEmpty(pledgerCandidates)){
			return;
		}
		propertyCertificate = find(PropertyCertificate.class, propertyCertificate.getId());
		propertyCertificate.getRealEstateAssetItems().size();
		// Candidates are matched by id against the reloaded certificate's shares, so the pledgers
		// are built from managed share instances rather than the objects passed in.
		Set<RealEstateShare> shares = propertyCertificate.getRealEstateShares()
			.stream().filter(
					pcShare -> pledgerCandidates.stream().anyMatch(candidate -> pcShare.getId().equals(candidate.getId())))
		.collect(Collectors.toSet());

		for (RealEstateAssetItem reai : propertyCertificate.getRealEstateAssetItems()) {
			// Items that already have pledgers are skipped, so running the refresh again does not
			// add a second set of pledgers.
			if(!CollectionUtils.isEmpty(reai.getRealEstatePledgers())){
				continue;
			}
			reai.getPropertyCertificate().getId();
			setPledger(reai,shares);
			// The item had no pledgers before setPledger, so this loop covers only the new ones.
			// identifyPledger acts only on those still "UNIDENTIFIED", or "IDENTIFIED" with no
			// partner.
			for(RealEstatePledger pledger: reai.getRealEstatePledgers()) {
				identifyPledger(pledger);
			}
		}
	}

	/**
	 * The certificate's functional unit must be non-null, since its collaterals are read directly.
	 */
	private Set<RealEstateShare> getLoanPartnerOwners(PropertyCertificate propertyCertificate) {
		Set<RealEstateShare> result = new HashSet<>();
		Set<Partner> loanPartners = new HashSet<>();

		// Gathers the partners on every loan of every collateral: the main debtor, the codebtors
		// in the main debtor's container when there is one, and all borrowers. The sets fold
		// duplicates.
		for (Collateral collateral : propertyCertificate.getFunctionalUnit().getCollaterals()) {
			for (BasicLoan basicLoan : collateralManager.getAllLoansForCollateral(collateral)) {
				if (basicLoan.getMainDebtor() != null) {
					loanPartners.add(basicLoan.getMainDebtor().getPartner());
					if (basicLoan.getMainDebtor().getContainer() != null) {
						loanPartners.addAll(basicLoan.getMainDebtor().getContainer().getCodebtors().stream()
								.map(PartnerRoleGen::getPartner).collect(Collectors.toSet()));
					}
				}
				loanPartners.addAll(basicLoan.getBorrowers().stream().map(PartnerRoleGen::getPartner)
						.collect(Collectors.toSet()));
			}
		}

		// Compares every loan partner with every share's first owner, so a share is added once
		// even when several loan partners match it.
		for (Partner loanPartner : loanPartners) {
			for (RealEstateShare share : propertyCertificate.getRealEstateShares()) {
				if (partnerManager.isSameOwner(loanPartner, share.getShareOwner1())) {
					result.add(share);
				}
			}
		}
		return result;
	}

	public RealEstatePledger createPledger(RealEstateShare reShare) {
		RealEstatePledger pledger = new RealEstatePledger();

		pledger.setCadastreREShare(reShare);
		// Copies the sjm value from the share onto the pledger while the share link is set;
		// setIdentifiedPartner later clears that link.
		pledger.setSjm(pledger.getCadastreREShare() != null ? pledger.getCadastreREShare().getSjm() : null);
		pledger.setPledgerDescription(reShare.getOwnerDescription());

		String ownerShipShare = reShare.getOwnershipShare();
		// Spaces are removed from the ownership share, so "1 / 2" is stored as "1/2"; a null share
		// value leaves the pledge share unset.
		if (ownerShipShare != null) {
			ownerShipShare = ownerShipShare.replaceAll(" ", "");
			pledger.setPledgeShare(ownerShipShare);
		}

		// identifyPledger only acts on "UNIDENTIFIED", or "IDENTIFIED" with no partner, so with
		// "INITIAL" it skips matching and just saves the pledger. initPladgerOwnerTypePledger then
		// moves the state to "UNIDENTIFIED" or "IDENTIFIED".
		pledger.setState("INITIAL");
		identifyPledger(pledger);

		initPladgerOwnerTypePledger(pledger);

		// initPladgerOwnerTypePledger has already registered the pledger on the share when the
		// pledger has no partner; adding to the Set again leaves it unchanged.
		if (null == reShare.getRealEstatePledgers()) {
			reShare.setRealEstatePledgers(new HashSet<RealEstatePledger>());
		}

		reShare.getRealEstatePledgers().add(pledger);
		return pledger;
	}

	public Collection<RealEstatePledger> createPledger(Collection<RealEstateShare> reShares) {
		Collection<RealEstatePledger> pledgers = new ArrayList<RealEstatePledger>();
		// A null collection gives an empty list. Otherwise the result follows the input's
		// iteration order.
		if (null == reShares) {
			return pledgers;
		}

		for (RealEstateShare share : reShares) {
			pledgers.add(createPledger(share));
		}

		return pledgers;
	}

	public void createPledger(RealEstateAssetItem item) {
		if (null == item) {
			return;
		}
		
		item.getPropertyCertificate().getRealEstateShares();

		item.getAsset();
	}

	@Override
	public void setupPledger(FunctionalUnit functionalUnit, RealEstatePledger pledger) {
		initPladgerOwnerTypePledger(pledger);
		pledger.setFunctionalUnit(functionalUnit);
	}

	public void initPladgerOwnerTypePledger(RealEstatePledger pledger) {
		// A null pledger is ignored.
		if (null == pledger) {
			return;
		}

		// With no partner the pledger becomes "UNIDENTIFIED" and takes its owner type from the
		// share. With a null share, only the base fields and state are set here.
		if (pledger.getPartner() == null) {
			EntityUtil.setBaseFields(pledger);
			pledger.setState("UNIDENTIFIED");
			RealEstateShare reShare = pledger.getCadastreREShare();
			if (reShare != null) {
				Set<RealEstatePledger> reShareOwnedPledgers = reShare.getRealEstatePledgers();
				if (reShareOwnedPledgers == null) {
					reShareOwnedPledgers = new LinkedHashSet<RealEstatePledger>();
				}
				reShareOwnedPledgers.add(pledger);
				reShare.setRealEstatePledgers(reShareOwnedPledgers);

				pledger.setOwnerType(reShare.getOwnerType());

				// Ownership type comes from the share value. "1" or "1/1" with a second owner
				// gives "SJM", and without one gives "SOL". Any other value, such as "1/2", or
				// null gives "POD".
				if (reShare.getOwnershipShare() != null
						&& (reShare.getOwnershipShare().equals("1") || reShare.getOwnershipShare().equals("1/1"))) {
					if (reShare.getShareOwner2() != null) {
						pledger.setOwnershipType("SJM"); //SJM/SOL/POD
					} else {
						pledger.setOwnershipType("SOL");
					}
				} else {
					pledger.setOwnershipType("POD");
				}

			}
		} else {
			// With a partner already set, the owner type is "SJM" when an sjm partner exists and
			// "Sole" otherwise.
			pledger.setState("IDENTIFIED");
			if (pledger.getSjmPartner() != null) {
				pledger.setOwnerType("SJM");
			} else {
				pledger.setOwnerType("Sole");
			}
		}

		// Both paths end with the role type set and the description recalculated from the fields
		// set above.
		pledger.setPartnerRoleType("RESPL");
		descriptionManager.calculateDescription(pledger);
	}

	public void identifyPledgers(FunctionalUnit fu) {
		// A functional unit that is null or not yet persisted has no stored pledgers to load.
		if (fu == null || fu.getId() == null) {
			return;
		}

		// Only "UNIDENTIFIED" pledgers are loaded, and each one is identified and saved on its
		// own, so one failure does not stop the rest.
		List<RealEstatePledger> unidentifiedPledgers = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class)
				.getPledgers(fu.getId(), "UNIDENTIFIED");
		for (RealEstatePledger pledger : unidentifiedPledgers) {
			identifyPledger(pledger);
		}
	}

	/**
	 * @see RealEstatePledgerManager#identifyPledger
	 */
	@Override
	public boolean identifyPledger(RealEstatePledger pledger) {
		// The state must be non-null. Pledgers in any other state, such as "INITIAL" or
		// "IDENTIFIED" with a partner, skip matching, return false and are saved unchanged. The
		// problem state is cleared first so only the reason from this attempt remains.
		boolean identificationSuccessful = false;
		if (pledger.getState().equalsIgnoreCase("UNIDENTIFIED")
				|| (pledger.getState().equalsIgnoreCase("IDENTIFIED") && pledger.getPartner() == null)) { // initial state
																											// or unsuccessful
																											// mapping to
																											// crm
			pledger.setProblemState(null);
			RealEstateShareManager realEstateShareManager = EJBHelper.getInstance()
					.getEjb(RealEstateShareManager.class);
			RealEstateShare reShare = getRealEstateShare(pledger, realEstateShareManager);

			if (reShare == null) {
				// should not arrive here - it means inconsistent data
				pledger.setProblemState("cscollateral/identifyPledgersInCrm/inconsistentData");
			} else {
				identificationSuccessful = isIdentificationSuccessful(pledger, reShare);
			}
		}

		// On success, a persisted pledger reuses its already loaded asset item or fetches it by
		// pledger id. A new pledger has no id, so item stays null and no collateral providers are
		// created.
		if (identificationSuccessful) {
			RealEstateAssetItem item = null;

			if (pledger.getId() != null) {

				if (Hibernate.isInitialized(pledger.getRealEstateAssetItem())) {
					item = pledger.getRealEstateAssetItem();
				} else {
					item = getRealEstateAssetItem(pledger.getId());
				}

				//napojení real estate asset item
				pledger.setRealEstateAssetItem(item);
			}

			setIdentifiedPartner(pledger);

			// The instance returned by save is the one handed to the collateral provider creation
			// below.
			pledger = save(pledger, MethodExecutionContextTreadLocal.get());
			
			CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);

			if (item != null && item.getAsset() != null) {

				CollateralAsset asset;

				// An uninitialized asset proxy is replaced by a lookup through the asset manager
				// before providers are created for the identified pledger.
				if (Hibernate.isInitialized(item.getAsset())) {
					asset = item.getAsset();
				} else {
					asset = collateralAssetManager.getAssetByItem(item);
				}

				MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
				collateralAssetManager.createCollateralProvidersForCollateralAsset(pledger, asset, context, false);
			}
		} else {
			// A failed attempt is still saved so the problem state set during matching is
			// persisted.
			save(pledger, MethodExecutionContextTreadLocal.get());
		}

		return identificationSuccessful;
	}

	/**
	 * @see RealEstatePledgerManager#identifyPledgerWithoutSave
	 */
	@Override
	public boolean identifyPledgerWithoutSave(RealEstatePledger pledger) {
		// Uses the same matching as identifyPledger but never saves and creates no collateral
		// providers. The asset item is always queried rather than reused, and the caller must
		// persist the pledger.
		boolean identificationSuccessful = false;
		if (pledger.getState().equalsIgnoreCase("UNIDENTIFIED")
				|| (pledger.getState().equalsIgnoreCase("IDENTIFIED") && pledger.getPartner() == null)) { // initial state
																											// or unsuccessful
																											// mapping to
																											// crm
			pledger.setProblemState(null);
			RealEstateShareManager realEstateShareManager = EJBHelper.getInstance()
					.getEjb(RealEstateShareManager.class);
			RealEstateShare reShare = getRealEstateShare(pledger, realEstateShareManager);

			if (reShare == null) {
				// should not arrive here - it means inconsistent data
				pledger.setProblemState("cscollateral/identifyPledgersInCrm/inconsistentData");
			} else {
				identificationSuccessful = isIdentificationSuccessful(pledger, reShare);
			}
		}

		if (identificationSuccessful) {
			if (pledger.getId() != null) {
				//napojení real estate asset item
				pledger.setRealEstateAssetItem(getRealEstateAssetItem(pledger.getId()));
			}

			setIdentifiedPartner(pledger);
		}

		return identificationSuccessful;
	}

	/**
	 * @see RealEstatePledgerManager#identifyPledgerWithoutShare
	 */
	@Override
	public boolean identifyPledgerWithoutShare(RealEstatePledger pledger) {
		// The share is read first because identifyPledger, through setIdentifiedPartner, clears
		// the pledger's share link.
		RealEstateShare cadastreREShare = pledger.getCadastreREShare();
		boolean identified = identifyPledger(pledger);
		if (identified) {
			// An uninitialized share or pledger set is merged so the removal below works on a
			// managed collection.
			if (!(Hibernate.isInitialized(cadastreREShare)
					&& Hibernate.isInitialized(cadastreREShare.getRealEstatePledgers()))) {
				cadastreREShare = merge(cadastreREShare);
			}
			// The link is removed on both sides and both entities are saved. When identification
			// fails, the link is left in place.
			if (null != cadastreREShare) {
				pledger.setCadastreREShare(null);
				cadastreREShare.getRealEstatePledgers().remove(pledger);
				save(pledger, MethodExecutionContextTreadLocal.get());
				save(cadastreREShare, MethodExecutionContextTreadLocal.get());
			}
		}
		return identified;
	}

	private boolean isIdentificationSuccessful(RealEstatePledger pledger, RealEstateShare reShare) {
		boolean identificationSuccessful = false;
		String reShareOwnerType = reShare.getOwnerType();

		// "PE" matches the first owner as a person and "LE" as an organization, both into the
		// partner slot. "SJM" matches both owners as persons, the second into the sjm slot. The &&
		// means the second owner is not searched when the first fails. Any other owner type gives
		// false with no problem state.
		if ("PE".equalsIgnoreCase(reShareOwnerType)) {
			identificationSuccessful = identifyRealEstateOwner(pledger, reShare.getShareOwner1(), true, false);
		} else if ("LE".equalsIgnoreCase(reShareOwnerType)) {
			identificationSuccessful = identifyRealEstateOwner(pledger, reShare.getShareOwner1(), false, false);
		} else if ("SJM".equalsIgnoreCase(reShareOwnerType)) {
			identificationSuccessful = (identifyRealEstateOwner(pledger, reShare.getShareOwner1(), true, false)
					&& identifyRealEstateOwner(pledger, reShare.getShareOwner2(), true, true));
		}

		return identificationSuccessful;
	}

	private RealEstateShare getRealEstateShare(RealEstatePledger pledger,
			RealEstateShareManager realEstateShareManager) {
		RealEstateShare reShare = null;
		// A persisted pledger is reloaded and its stored share is used, not the in-memory one. A
		// new pledger must carry a share, which is reloaded by id when that share is persisted.
		if (pledger.getId() != null) {
			reShare = find(RealEstatePledger.class, pledger.getId()).getCadastreREShare();
		} else {
			reShare = pledger.getCadastreREShare();
			if (reShare.getId() != null) {
				reShare = realEstateShareManager.getRealEstateShare(reShare.getId());
			}
		}
		return reShare;
	}

	private boolean identifyRealEstateOwner(RealEstatePledger pledger, CadastreRealEstateShareOwner shareOwner,
			boolean needPerson, boolean sjm) {
		// A null owner gives false without setting a problem state.
		boolean ownerIdentified = false;

		if (shareOwner != null) {
			List<PartnerSearch> partnerSearchList = null;

			if (needPerson) {
				CadastreREShareOwnerPerson person = null;
				// The owner may be loaded as the base type, so the person subtype is fetched by
				// id. If no such row exists, the error is logged and a BaseException is thrown
				// instead of returning false.
				if (!(shareOwner instanceof CadastreREShareOwnerPerson)) {
					
					try {
						person = getCrudManager().find(CadastreREShareOwnerPerson.class, shareOwner.getId());
					} catch(javax.persistence.EntityNotFoundException e) {
						logger.error("Expected CadastreREShareOwnerPerson owner type but got: "+shareOwner.getClass());
						throw new BaseException("cscollateral/addPledgerToREErr");
					}
					
				} else {
					person = (CadastreREShareOwnerPerson) shareOwner;
				}

				String personId = person.getPersonalId();
				// A null id, or one ending in "9999" such as "1234569999", records
				// invalidPersonalId and stops before any search.
				if (!isValidId(personId)) {
					pledger.setProblemState("cscollateral/identifyPledgersInCrm/invalidPersonalId");
					return false;
				}
				// The local lookup by trimmed id runs first; the external search runs only when it
				// finds nothing.
				Person foundPerson = partnerManager.findPersonByPersonalId(personId.trim());
				if (foundPerson != null) {
					setPartner(pledger, foundPerson, sjm);
					ownerIdentified = true;
				} else {
					partnerSearchList = personServiceWrapper.searchClients((String) null, personId);
				}
			} else {
				CadastreREShareOwnerOrganization organization = null;
				if (!(shareOwner instanceof CadastreREShareOwnerOrganization)) {
					try {
						organization = getCrudManager().find(CadastreREShareOwnerOrganization.class,
								shareOwner.getId());
					} catch(javax.persistence.EntityNotFoundException e) {
						logger.error("Expected CadastreREShareOwnerOrganization owner type but got: "+shareOwner.getClass());
						throw new BaseException("cscollateral/addPledgerToREErr");
					}
				} else {
					organization = (CadastreREShareOwnerOrganization) shareOwner;
				}

				String registrationNumber = organization.getRegistrationNumber();
				// A null or empty registration number records notFound without any lookup.
				if (registrationNumber == null || "".equals(registrationNumber)) {
					createInfoRecord(organization);
					pledger.setProblemState("cscollateral/identifyPledgersInCrm/notFound");
					return false;
				}

				Organization foundOrganization = partnerManager
						.findOrganizationByRegistrationNumber(registrationNumber.trim());

				if (foundOrganization != null) {
					setPartner(pledger, foundOrganization, sjm);
					ownerIdentified = true;
				} else {
					partnerSearchList = organizationServiceWrapper.searchClients((String) null, registrationNumber);
				}
			}

			// Only external search results reach this point, because a local match leaves the list
			// null. Two or more hits record multipleFound and leave the owner unidentified.
			// Exactly one hit creates an instance of its target class carrying its cluid and loads
			// full client data as the system user.
			if (!(partnerSearchList == null || partnerSearchList.size() <= 0)) {
				if (partnerSearchList.size() > 1) {
					// nasel jsem vic jak jednoho partnera v CRM
					createInfoRecord(shareOwner);
					pledger.setProblemState("cscollateral/identifyPledgersInCrm/multipleFound");
				} else {
					PartnerSearch partnerSearch = partnerSearchList.get(0);
					Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
					partner.setCluid(partnerSearch.getCluid());
					Partner foundPartnerNow = partnerManager.loadClientData(partner,
							new MethodExecutionContext(User.SYSTEM_USER));

					// If loading the client data returns null, the owner stays unidentified and no
					// problem state is recorded.
					if (foundPartnerNow != null) {
						setPartner(pledger, foundPartnerNow, sjm);
						ownerIdentified = true;

						// synchonizace adresu
						Set<CadastreREOwnerPostalAddress> cadastreAddresses = shareOwner.getPostalAddresses();
						if (cadastreAddresses != null && cadastreAddresses.size() > 0) {
							Set<Contact> contacts = foundPartnerNow.getContacts();
							if (contacts != null && contacts.size() > 0) {
								for (CadastreREOwnerPostalAddress cadastreREOwnerPostalAddress : cadastreAddresses) {
									String cadAddressType = cadastreREOwnerPostalAddress.getAddressType();

									if (cadAddressType == null) {
										continue;
									} else {
										for (Contact contact : contacts) {
											if (contact instanceof PostalAddress) {
												PostalAddress postalAddress = (PostalAddress) contact;
												if (!cadAddressType
														.equalsIgnoreCase(postalAddress.getAddressType())) {
													continue; // hledam shodne addressType
												} else {
													// Prepise Cadastre adresu adresou z CRM. Pokud v CRM nejaky
													// atribut chybi, zustane puvodni cadastre hodnota.
													if (postalAddress.getBuildingNumber() != null)
														cadastreREOwnerPostalAddress
																.setBuildingNumber(postalAddress.getBuildingNumber());
													if (postalAddress.getCity() != null)
														cadastreREOwnerPostalAddress.setCity(postalAddress.getCity());
													if (postalAddress.getCityPart() != null)
														cadastreREOwnerPostalAddress
																.setCityPart(postalAddress.getCityPart());
													if (postalAddress.getCountry() != null)
														cadastreREOwnerPostalAddress
																.setCountry(postalAddress.getCountry());
													if (postalAddress.getRegistryBuildingNumber() != null)
														cadastreREOwnerPostalAddress.setRegistryBuildingNumber(
																postalAddress.getRegistryBuildingNumber());
													if (postalAddress.getStreet() != null)
														cadastreREOwnerPostalAddress
																.setStreet(postalAddress.getStreet());
													if (postalAddress.getZipCode() != null)
														cadastreREOwnerPostalAddress
																.setZipCode(postalAddress.getZipCode());
												}
											} else if (contact instanceof PhoneNumber) {
												// Phone and email contacts cannot match a postal
												// address, so they are only logged.
												PhoneNumber phoneNumber = (PhoneNumber) contact;
												logger.debug(
														"Phone number cannot be matched to postal address:"
																+ phoneNumber.getPhoneNumber());
											} else if (contact instanceof Email) {
												Email email = (Email) contact;
												logger.debug(
														"Email cannot be matched to postal address:" + email.getEmail());
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// The list is null when the local lookup succeeded, so notFound is recorded only
				// when no lookup found the owner.
				if (!ownerIdentified) {
					// nenasel jsem partnera v CRM
					createInfoRecord(shareOwner);
					pledger.setProblemState("cscollateral/identifyPledgersInCrm/notFound");
				}
			}
		}

		return ownerIdentified;
	}

	private boolean isValidId(String id) {
		// "12345" passes, while null or any id ending in "9999" fails.
		if (id == null || id.endsWith("9999")) {
			return false;
		}
		return true;
	}

	private void createInfoRecord(CadastreRealEstateShareOwner owner) {
		// no info record is created
	}

	private void setIdentifiedPartner(RealEstatePledger pledger) {
		// The partner must be non-null since its description is read. The sjm partner's
		// description is appended after a space unless it is empty, so "A" and "B" give "A B".
		pledger.setState("IDENTIFIED");
		StringBuilder buf = new StringBuilder();
		buf.append(pledger.getPartner().getDescription());
		if (pledger.getSjmPartner() != null && !"".equals(pledger.getSjmPartner().getDescription())) {
			buf.append(" ").append(pledger.getSjmPartner().getDescription());
		}
		pledger.setPledgerDescription(buf.toString());
		descriptionManager.calculateDescription(pledger);
		// The sjm value is copied from the share before the share link is cleared; in the reverse
		// order it would always be null.
		pledger.setSjm(pledger.getCadastreREShare() != null ? pledger.getCadastreREShare().getSjm() : null);
		pledger.setCadastreREShare(null);
	}

	private void setPartner(RealEstatePledger pledger, Partner partner, boolean sjm) {
		// The sjm flag picks which of the two partner slots receives the match.
		if (sjm) {
			pledger.setSjmPartner(partner);
		} else {
			pledger.setPartner(partner);
		}
	}

	@Override
	public boolean isConnectedToELNNV(RealEstateAssetItem realEstateAssetItem) {
		// Returns false for a null item. Otherwise it returns true at the first container, on any
		// of the item's pledgers, whose elnnv is set.
		if (realEstateAssetItem == null) {
			return false;
		}
		// The item, each pledger and each container are reloaded with find before their
		// collections and fields are read.
		realEstateAssetItem = find(RealEstateAssetItem.class, realEstateAssetItem.getId());
		if(CollectionUtils.isNotEmpty(realEstateAssetItem.getRealEstatePledgers())) {
			for(RealEstatePledger pledger : realEstateAssetItem.getRealEstatePledgers()) {
				pledger = find(RealEstatePledger.class, pledger.getId());
				if(CollectionUtils.isNotEmpty(pledger.getContainers())) {
					Set<PrnRealEstatePledgeContainer> containers = Sets.newHashSet(pledger.getContainers());
					for (PrnRealEstatePledgeContainer container : containers) {
						container = find(PrnRealEstatePledgeContainer.class, container.getId());
						if (container.getElnnv() != null) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
