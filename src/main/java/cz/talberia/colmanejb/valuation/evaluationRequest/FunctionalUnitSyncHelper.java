/*
 * Keeps a functional unit, a collateral asset made of real estate asset items (REAI), in line with
 * property certificate data. It finds a unit's active certificate, moves third-party pledges onto
 * downloaded certificate entries, copies a unit into a new modeled one, and builds REAI
 * relationships from real estate relationships. It also detaches certificates, REAIs and real
 * estate pledgers from the object graph. Subclasses pass in the managers and the execution
 * context, which every save shares. removePropertyCertificate calls
 * removeREAIsFromPropertyCertificate, which calls deleteRealEstatePledger for each pledger.
 * Entities that may be Hibernate proxies go through unproxy before they are changed or saved.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.LuhnAlgorithm;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.FlushModeType;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.proxy.HibernateProxy;

public abstract class FunctionalUnitSyncHelper {

    /**
     * Collaborators are set only in the constructor and shared by all methods; context is passed
     * to every crudManager.save call.
     */
    protected CrudManager crudManager;
    protected RealEstatePledgerManager realEstatePledgerManager;
    protected DescriptionManager descriptionManager;
    protected PropertyCertificateManager propertyCertificateManager;
    protected CollateralAssetManager collateralAssetManager;
    protected MethodExecutionContext context;
    /** Pomocná mapa pro spárování REAI a Vlastnického listu */
    protected Map<RealEstateAssetItem, PropertyCertificate> reaiToPC = new HashMap<RealEstateAssetItem, PropertyCertificate>();

    /**
     * Stores the collaborators without checks, so a null manager fails only when a method first
     * uses it.
     */
    protected FunctionalUnitSyncHelper(CrudManager crudManager,
                                       RealEstatePledgerManager realEstatePledgerManager,
                                       DescriptionManager descriptionManager,
                                       PropertyCertificateManager propertyCertificateManager,
                                       CollateralAssetManager collateralAssetManager,
                                       MethodExecutionContext context) {
        this.crudManager = crudManager;
        this.realEstatePledgerManager = realEstatePledgerManager;
        this.descriptionManager = descriptionManager;
        this.propertyCertificateManager = propertyCertificateManager;
        this.collateralAssetManager = collateralAssetManager;
        this.context = context;
    }

    /**
     * Pro zadaná ID katastrálního území a číslo listu vlastnického vrátí
     * aktivní vlstnický list, který zároveň patří k danému funkčnímu celku.
     * @param functionalUnitInColman - funkční celek, o kterém se jedná. Tato instance musî být managovaná
     * @param ownershipCertificateNumber
     * @param cadastreTerritory
     * @return
     */
    protected PropertyCertificate getActivePropertyCertificate(FunctionalUnit functionalUnitInColman, String ownershipCertificateNumber, String cadastreTerritory) {
        // Both the certificate number and the cadastre territory must be non-empty; otherwise null
        // is returned without a query.
        if (!StringUtils.isEmpty(ownershipCertificateNumber) && !StringUtils.isEmpty(cadastreTerritory)) {
            // The current flush mode is remembered and switched to COMMIT, so running the query
            // does not auto-flush pending changes in the persistence context; the old mode is
            // restored right after the query.
            FlushModeType flushModeType = crudManager.getEntityManager().getFlushMode();
            crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
            // Matches on certificate number, territory and this exact functional unit entity, and
            // only certificates in state 'CREATED'. The unit passed in must be managed for the
            // entity parameter to bind.
            PropertyCertificate pc = crudManager.runJPQLQueryWithSingleResult("SELECT pc FROM " + PropertyCertificate.class.getSimpleName()
                    + " pc WHERE pc.ownershipCertificateNumber = ? AND pc.cadastreTerritory = ? AND pc.functionalUnit = ? AND pc.state = 'CREATED'",
                    PropertyCertificate.class, new Object[] {ownershipCertificateNumber, cadastreTerritory, functionalUnitInColman});
            crudManager.getEntityManager().setFlushMode(flushModeType);
           return pc;
        } else {
            return null;
        }
    }

    /**
     * Obsloužení vazby mezi zástavním právem třetí osoby a pln. Propojí pole zástavního práva
     * a pole pln. Pokud nelze zástavní právo spárovat s polem plným, vazba se uvolní.
     * @param propertyCertificateEntriesInColman - pole pln entity FunctionalUnitu nastavovaného funkčního celku. Propojení se aplikuje pouze na tato pole.
     * @param ownershipCertificateEntries - pole pln stahovaného vlastnického listu
     */
    protected void handleThirdPartyPledges(Set<PropertyCertificateEntry> propertyCertificateEntriesInColman, Set<PropertyCertificateEntry> ownershipCertificateEntries) {
        // A null set of existing entries means there is nothing to relink.
        if (propertyCertificateEntriesInColman == null){
            return;
        }
        for (PropertyCertificateEntry propertyCertificateEntry : propertyCertificateEntriesInColman) {
            // Only entries in section "4" that already carry a third-party pledge are handled; all
            // other entries are left as they are.
            if (propertyCertificateEntry != null && "4".equals(propertyCertificateEntry.getSection()) && propertyCertificateEntry.getThirdPartyPledge() != null) {
                // The pledge is unproxied, then both sides of the old link are cleared first. A
                // pledge that matches no downloaded entry therefore stays detached.
                ThirdPartyPledge thirdPartyPledge = unproxy(propertyCertificateEntry.getThirdPartyPledge());
                thirdPartyPledge.setPropertyCertificateEntry(null);
                propertyCertificateEntry.setThirdPartyPledge(null);
                // With no downloaded entries, the loop moves on at once and the saves below are
                // not reached for this entry.
                if (ownershipCertificateEntries == null) {
                    continue;
                }
                // Pairing is by equal, non-null description. If two downloaded entries both have
                // description "X", each is linked and saved in turn. Each of them then points to
                // the pledge, while the pledge points to the last one iterated.
                for (PropertyCertificateEntry ownershipCertificateEntry : ownershipCertificateEntries) {
                    if (ownershipCertificateEntry != null && ownershipCertificateEntry.getDescription() != null && ownershipCertificateEntry.getDescription().equals(propertyCertificateEntry.getDescription())) {
                        thirdPartyPledge.setPropertyCertificateEntry(ownershipCertificateEntry);
                        ownershipCertificateEntry.setThirdPartyPledge(thirdPartyPledge);
                        crudManager.save(ownershipCertificateEntry, context);
                    }
                }
                // The pledge and the old entry are saved whether or not a match was found.
                crudManager.save(thirdPartyPledge, context);
                crudManager.save(propertyCertificateEntry, context);
            }
        }
    }

    @SuppressWarnings("unchecked")
	public FunctionalUnit copyFunctionalUnit(FunctionalUnit source) throws Exception {
        // A null source gives null without looking up any bean.
        if (source == null) {
            return null;
        }
        // Beans are fetched through EJBHelper. The local descriptionManager hides the field of the
        // same name inside this method.
        CSSequenceManager sequenceManager = EJBHelper.getInstance().getEjb(CSSequenceManager.class);
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        DescriptionManager descriptionManager = EJBHelper.getInstance().getEjb(DescriptionManager.class);

        // The clone skips the listed relation and collection properties, so the copy does not
        // share these associations with the source. Whatever of them is needed is set later by
        // FunctionalUnitCopyUtil.
        FunctionalUnit result = BeanUtils.cloneBean(source, new String[]{"realEstatePledgers", "assetItems", "insurances", "assetAllResults", "assetHistoryRecords",
                "collateralAssetChangeItem", "costs", "loanAssetAllResults", "notifications", "realizations", "thirdPartyPledges", "valuations", "actualValuation", "actualResult",
                "emitter", "remitter", "avals", "debtors", "endorsements", "otherAssetOwners", "owner", "subdebtors",
                "bankAccounts", "assetOwners", "accountOvner", "bank", "blockedFor", "blockedAt", "insured", "securityCustodian", "owner",
                "provider", "guaranteeIssuer", "issuers", "accountBlockages", "modelingAssetRelations", "allocationCluster", "migratedPropertyCertificates", "valuationHistoryRecords",
                "propertyCertificates", "documents", "reductions", "cadastreSynchronizations"});
        // Clearing the id makes the clone a new entity rather than a second reference to the
        // source row.
        result.setId(null);
        result.setState("modeled");
        // The asset id is built from the next value of CSCOLLATERAL_ASSET_SEQ, turned into a
        // string and passed through LuhnAlgorithm.generate.
        result.setAssetId(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_ASSET_SEQ"))));
        result.setValidMonitoring(false);
        result.setValidValuation(false);
        // The description is calculated on the clone after its state and asset id have been set.
        descriptionManager.calculateDescription(result);
        result.setDateOfLastEvaluation(null);

        // nacist zdrojovy FunctionalUnit z databaze
        source = crudManager.find(FunctionalUnit.class, source.getId());

        // nakopirovat potrebne atributy
        new FunctionalUnitCopyUtil(crudManager, businessEntityManager).executeCopy(source, result);
        // The clone is returned without being saved here.
        return result;
    }

    /**
     * Metoda přidá nemovitosti (REAI) funkčního celku do kolekcí nemovitostí jejich Vlastnických listů.
     * @param fuctionalUnit
     */
    protected void addAssetItemsToPropertyCertificates(FunctionalUnit fuctionalUnit) {
        // getAssetItems must not be null. Items that are not RealEstateAssetItem are skipped.
        for (CollateralAssetItem collateralAssetItem : fuctionalUnit.getAssetItems()) {
			if (collateralAssetItem != null && collateralAssetItem instanceof RealEstateAssetItem) {
    			// The item is unproxied so the concrete instance, not the proxy, is added to the
    			// certificate's collection.
    			RealEstateAssetItem realEstateAssetItem = unproxy((RealEstateAssetItem)collateralAssetItem);
				// Items without a certificate, or whose certificate has no REAI collection, are
				// skipped.
				if (realEstateAssetItem.getPropertyCertificate() != null && realEstateAssetItem.getPropertyCertificate().getRealEstateAssetItems() != null) {
					realEstateAssetItem.getPropertyCertificate().getRealEstateAssetItems().add(realEstateAssetItem);
				}
            }
		}
	}

    /**
     * Metoda zajišťuje vytvoření relačních vazeb mezi REAI ke které je ve vazbě zadaná nemovitost.
     * Jedná se o REAI, ke kterým je daná nemovitost nadřazená nebo podřazená.
     * @param realEstateAssetItem - Zadaná nemovitost (REAI), ke které chceme vytvořit relační vazby.
     * @param propertyCertificate - LV patřící k zadané nemovitosti (REAI), je to předek, ve kterém chceme vyhledávat odkazované nemovitosti.
     */
    protected void createRealEstateRelationshipsForREAI(RealEstateAssetItem realEstateAssetItem, PropertyCertificate propertyCertificate) {
		// Looks up the real estate on this certificate with the same realEstateID as the REAI.
		// When there is no match, no relationship is created.
		RealEstate matchingRealEstate = getRealEstateByRealEstateId(realEstateAssetItem.getRealEstateID(), propertyCertificate);
		if (matchingRealEstate != null && matchingRealEstate.getRealEstateRelFrom() != null) {
			// For each outgoing relationship with a target, a new REAI relationship is built. It
			// copies partOf and the relationship type, but its source is the REAI instead of the
			// real estate. For example, relations R1→R2 and R1→R3 give REAI→R2 and REAI→R3.
			for (RealEstateRelationship relationship : matchingRealEstate.getRealEstateRelFrom()) {
				if (relationship != null && relationship.getRealEstateTo() != null) {
					RealEstateRelationshipREAI relationshipREAI = new RealEstateRelationshipREAI();
					// The new relationship gets its base fields from EntityUtil.setBaseFields
					// before any link is set.
					EntityUtil.setBaseFields(relationshipREAI);

					relationshipREAI.setRealEstateFrom(realEstateAssetItem);
					relationshipREAI.setRealEstateTo(relationship.getRealEstateTo());
					relationshipREAI.setPartOf(relationship.getPartOf());
					relationshipREAI.setRealEstateRelationshipType(relationship.getRealEstateRelationshipType());
					// Both sides of the link are updated in memory, so the REAI and the target
					// real estate agree before they are saved.
					realEstateAssetItem.getRealEstateRelFrom().add(relationshipREAI);
					relationship.getRealEstateTo().getRealEstateReaiRelTo().add(relationshipREAI);

					crudManager.save(relationshipREAI, context);
					// The target is unproxied before saving, because its REAI collection was
					// changed above.
					crudManager.save(unproxy(relationship.getRealEstateTo()), context);
				}
			}
		}
	}

    protected RealEstate getRealEstateByRealEstateId(String realEstateId, PropertyCertificate propertyCertificate) {
		// An empty id or a null certificate gives null without a query.
		if (!StringUtils.isEmpty(realEstateId) && propertyCertificate != null) {
            // Finds the real estate by its realEstateID, limited to this one certificate.
            return crudManager.runJPQLQueryWithSingleResult("select realEstate from " + RealEstate.class.getSimpleName() +
                    " realEstate where realEstate.realEstateID = ? and realEstate.propertyCertificate = ?",
                    RealEstate.class, new Object[] {realEstateId, propertyCertificate});
		} else {
			return null;
		}
	}

    /**
     * Vymaže existující a nastahovaný funkční celek
     * @param functionalUnit
     */
    protected void deleteFunctionalUnit(FunctionalUnit functionalUnit) {
    	// Both evaluation request references are cleared before the unit is deleted.
    	functionalUnit.setActualEvaluationRequest(null);
    	functionalUnit.setEvaluationRequest(null);

    	// The unit is deleted through collateralAssetManager with the shared context.
    	collateralAssetManager.delete(functionalUnit, context);
    	// The flush sends the delete to the database now, so later statements in the same
    	// transaction see the unit as gone.
    	crudManager.getEntityManager().flush();
    }

    /**
     * Metoda odpojí Vlastnický list od jeho dokumentu, podílů, položek, nemovitostí, REAI a funkčního celku.
     * @param pc
     */
    protected void removePropertyCertificate(PropertyCertificate pc) {
        // A null certificate is ignored.
        if (pc == null) {
        	return;
        }
        
        // remove document
		if (pc.getDocument() != null) {
			if (pc.getDocument().getAssets() != null) {
				for (CollateralAsset asset : pc.getDocument().getAssets()) {
					asset.getDocuments().remove(pc.getDocument());
				}
			}
			// The document is kept in a local variable because pc.setDocument(null) removes it
			// from the certificate before its links are cleared.
			PropertyCertificateDocument pcDocument = pc.getDocument();
			pc.setDocument(null);
			pcDocument.setInsurance(null);			
			pcDocument.getAssets().clear();
			pcDocument.getCollaterals().clear();
			pcDocument.setPropertyCertificate(null);
			pcDocument.setOwnerInDms(null);
		}

		// remove real estate shares
		pc.getRealEstateShares().clear();
		
        // remove entries;
        pc.getPropertyCertEntries().clear();
        // The REAIs are detached while getPropertyCertEntries is already empty and before the real
        // estates are unlinked.
        removeREAIsFromPropertyCertificate(pc);

		// Each real estate's back reference is nulled before the collection is cleared, so no real
		// estate still points to this certificate.
		for (RealEstate estate : pc.getRealEstates()) {
			estate.setPropertyCertificate(null);
		}
		pc.getRealEstates().clear();

		// The certificate is removed from its unit's list only when that list is non-empty; the
		// certificate's own reference is cleared in every case. This method calls no save or
		// delete and only changes references.
		if (pc.getFunctionalUnit() != null && !CollectionUtils.isEmpty(pc.getFunctionalUnit().getPropertyCertificates())) {
			pc.getFunctionalUnit().getPropertyCertificates().remove(pc);
		}
		pc.setFunctionalUnit(null);
    }

    /**
     * Metoda odpojí nemovitosti (REAI) od daného Vlastnického listu, jejich majetku,
     * zástavců nemovitostí a relací mezi REAI.
     * @param propertyCertificate Vlastnický list, k němuž patří zadané nemovitosti.
     */
	protected void removeREAIsFromPropertyCertificate(PropertyCertificate propertyCertificate) {
    	// A null certificate or a null REAI collection ends the method without changes.
    	if (propertyCertificate == null || propertyCertificate.getRealEstateAssetItems() == null) {
    		return;
    	}

        for (RealEstateAssetItem realEstateAssetItem : propertyCertificate.getRealEstateAssetItems()) {
            // The REAI is cut from both its certificate and its owning asset, and removed from the
            // asset's item list.
            realEstateAssetItem.setPropertyCertificate(null);
            if (realEstateAssetItem.getAsset() != null && realEstateAssetItem.getAsset().getAssetItems() != null) {
            	realEstateAssetItem.getAsset().getAssetItems().remove(realEstateAssetItem);
            }
            realEstateAssetItem.setAsset(null);

			// smazat podilnikove zastavy
			for (RealEstatePledger realEstatePledger : new ArrayList<RealEstatePledger>(realEstateAssetItem.getRealEstatePledgers())) {
				deleteRealEstatePledger(realEstatePledger);
			}
			realEstateAssetItem.getRealEstatePledgers().clear();

			// smazat relace mezi REAI
			for (RealEstateRelationshipREAI relationship : realEstateAssetItem.getRealEstateRelFrom()) {
				if (relationship.getRealEstateTo() != null && relationship.getRealEstateTo().getRealEstateReaiRelTo() != null) {
					relationship.getRealEstateTo().getRealEstateReaiRelTo().remove(relationship);
				}
				relationship.setRealEstateTo(null);
				relationship.setRealEstateFrom(null);
			}
			realEstateAssetItem.getRealEstateRelFrom().clear();
        }
        // The certificate's REAI collection is emptied only after every item in it has been
        // detached.
        propertyCertificate.getRealEstateAssetItems().clear();
    }

    /**
     * Metoda zajišťuje odstranění zástavce nemovitosti (RealEstatePledger).
     * Odstranění vazeb mezi instancí RealEstatePledger a odkazovanými instancemi.
     * @param realEstatePledger
     */
    protected void deleteRealEstatePledger(RealEstatePledger realEstatePledger) {
		// The pledger is unlinked from five owners: functional unit, REAI, cadastre share, partner
		// and SJM partner. Each time it is removed from the owner's collection if that collection
		// exists, and then its own reference is nulled. Nothing is deleted or saved here.
		if (realEstatePledger.getFunctionalUnit() != null && realEstatePledger.getFunctionalUnit().getRealEstatePledgers() != null) {
			realEstatePledger.getFunctionalUnit().getRealEstatePledgers().remove(realEstatePledger);
		}
		realEstatePledger.setFunctionalUnit(null);

		if (realEstatePledger.getRealEstateAssetItem() != null && realEstatePledger.getRealEstateAssetItem().getRealEstatePledgers() != null) {
			realEstatePledger.getRealEstateAssetItem().getRealEstatePledgers().remove(realEstatePledger);
		}
		realEstatePledger.setRealEstateAssetItem(null);

		if (realEstatePledger.getCadastreREShare() != null && realEstatePledger.getCadastreREShare().getRealEstatePledgers() != null) {
			realEstatePledger.getCadastreREShare().getRealEstatePledgers().remove(realEstatePledger);
		}
		realEstatePledger.setCadastreREShare(null);

		if (realEstatePledger.getPartner() != null && realEstatePledger.getPartner().getPartnerRoles() != null) {
			realEstatePledger.getPartner().getPartnerRoles().remove(realEstatePledger);
		}
		realEstatePledger.setPartner(null);

		if (realEstatePledger.getSjmPartner() != null && realEstatePledger.getSjmPartner().getPartnerRolesSjm() != null) {
			realEstatePledger.getSjmPartner().getPartnerRolesSjm().remove(realEstatePledger);
		}
		realEstatePledger.setSjmPartner(null);
	}

	@SuppressWarnings("unchecked")
	public <T> T unproxy(final T entity) {
        // A null entity is returned as null.
        if (entity == null) {
            return null;
        }
        if (entity instanceof HibernateProxy) {
            // For a Hibernate proxy, the real implementation is returned. Hibernate's
            // getImplementation loads it first if it is still uninitialised. This lets callers
            // work with the concrete entity instead of the proxy.
            return (T) ((HibernateProxy)entity).getHibernateLazyInitializer().getImplementation();
        }

        // Non-proxy objects are returned unchanged.
        return entity;
    }
	
}
