/*
 * Builds a CorpMovablePledgeAgreement print-template object from an InternalDocument and the
 * collateral attached to it. The three-argument convert drives the whole fill. It reads the
 * partner roles, the suppliers, the bank address, the secured loans, the penalty and the contract
 * data. It then derives the ownership type and movable type, and fills the pledged items,
 * third-party pledges and signatures by calling the private setters in turn. Partner conversion,
 * currency mapping, collateral lookups and the validate helpers come from the inherited
 * TemplateConverter and the injected managers. Missing asset owners or items stop the conversion
 * with a ValidationException, leaving the result object partly filled.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.movable.MeanOfTransport;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.CorpMovablePledgeAgreement;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.MovableItem;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.MovableItems;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanapi.PartnerRoleQueryType;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Converter of {@link InternalDocument} to {@link cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.CorpMovablePledgeAgreement}.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpMovablePledgeAgreement.class)
public class ColmanDocumentToCorpMovablePledgeAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpMovablePledgeAgreement> {

	/**
	 * Collateral categories that are copied to the template unchanged; any other category,
	 * including null, is printed as "OMO" in convert.
	 */
	private static final List<String> ACCEPTABLE_MOVABLE_TYPES = Arrays.asList("TRN", "STO", "OMO");
	/**
	 * Declared as Object but holds a String, so both String.equals(Object) calls and the equals
	 * call on this constant compare it by text against the asset item type.
	 */
	private static final Object ASSET_ITEM_TYPE_NO_ITEM = "no_item";

	/**
	 * Factory for the root template types: the agreement, its partner containers, item lists and
	 * third-party pledges.
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
	/**
	 * Receives this converter, and is used for every partner written into the template, each call
	 * passing a role code as the second argument.
	 */
	private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);
	/**
	 * Looked up through EJBHelper once per converter instance, when the field initializer runs;
	 * setItems uses it to load the asset's items.
	 */
	private CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);

	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		// Delegates to the typed convert so generic callers get the same filled agreement, typed
		// as Object.
		return convert(colmanDocument);
	}

	@Override
	public CorpMovablePledgeAgreement convert(InternalDocument colmanDocument) {
		// A fresh root object per call; the three-argument convert fills it in place and the same
		// instance is returned.
		CorpMovablePledgeAgreement corpMovablePledgeAgreement = rootObjectFactory.createCorpMovablePledgeAgreement();
		convert(colmanDocument, corpMovablePledgeAgreement);
		return corpMovablePledgeAgreement;
	}

	@Override
	public void convert(InternalDocument colmanDocument, CorpMovablePledgeAgreement corpMovablePledgeAgreement) {
		// This collateral supplies the suppliers, loans, registration flag, items and public
		// register; an eagerly loaded copy is fetched later for asset settings and pledges.
		Collateral collateral = getDocumentCollateral(colmanDocument);
		// roles
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		// The role lists are read by position: index 0 holds collateral providers, 1 clients and 2
		// co-debtors, and each list goes to its own setter below.
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];
		// collateral providers
		setCollateralProviders(corpMovablePledgeAgreement, collateralProviderList);

		// suppliers
		if (collateral.getPrnCorpMovablePledgeAgrContainer() != null && collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier() !=
				null) {
			// The Suppliers container is created only when both the container and its supplier
			// exist; otherwise getSuppliers stays unset.
			corpMovablePledgeAgreement.setSuppliers(rootObjectFactory.createSuppliers());
			corpMovablePledgeAgreement.getSuppliers().setSupplier(partnerConverter.convert(collateral
					.getPrnCorpMovablePledgeAgrContainer().getSupplier(), "DOD"));
		}

		// setClients validates before filling, so a client list that fails validation aborts the
		// conversion after providers and suppliers are already set.
		setClients(corpMovablePledgeAgreement, clientList);
		setCoDebtors(corpMovablePledgeAgreement, coDebtorList);

		// bank address
		ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
		corpMovablePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

		// loans
		ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
		ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
		// Converter instances are created here and handed to setLoans, which uses them only if the
		// secured-loan validation passes.
		setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpMovablePledgeAgreement, collateral);

		// penalty
		setPenalty(corpMovablePledgeAgreement, colmanDocument);

		corpMovablePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
		corpMovablePledgeAgreement.setAgreementName(colmanDocument.getPrnCurrentContractName());
		corpMovablePledgeAgreement.setSignatureDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument
				.getPrnCurrentContractSignatureDate()));
		// A null flag is printed as false, not as null.
		corpMovablePledgeAgreement.setExtRegistrNeeded(collateral.getExtRegistrNeeded() != null &&
				collateral.getExtRegistrNeeded());

		// ownership type is derived from the number of asset owners
		List<PartnerRole> partnerRoles = collateralManager.findPartnersForCollaterals(
				Sets.newHashSet(collateral),
				new PartnerRoleQueryType(
						PartnerRoleQueryType.PartnerRoleQueryDefaultOperation.DENY, MovableOwner.class, OtherAssetOwner.class));

		// Exactly one owner gives "SOL" when it has no SJM partner and "SJM" when it has one; more
		// than one owner gives "POD".
		if (partnerRoles.size() == 1) {
			if (partnerRoles.get(0).getSjmPartner() == null) {
				corpMovablePledgeAgreement.setOwnershipType("SOL");
			} else {
				corpMovablePledgeAgreement.setOwnershipType("SJM");
			}
		} else if (partnerRoles.size() > 1) {
			corpMovablePledgeAgreement.setOwnershipType("POD");
		} else {
			// An empty owner list is rejected, so the conversion stops before movable type, items,
			// pledges, register and signatures are set.
			throw new ValidationException("cscollateral/missingAssetOwner", false);
		}

		// Reloaded by id so the asset's type settings and its third-party pledges are reachable;
		// the plain collateral is still passed to setItems.
		Collateral eagerCollateral = collateralManager.findCollateralEagerly(collateral.getId());
		String movableType = eagerCollateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCategory();
		if (!ACCEPTABLE_MOVABLE_TYPES.contains(movableType)) {
			// Example: a category of "TRN" is kept, while a category outside TRN, STO and OMO is
			// replaced by "OMO".
			movableType = "OMO";
		}
		corpMovablePledgeAgreement.setMovableType(movableType);
		// May throw a ValidationException when no items can be printed, after all fields above
		// have already been set.
		setItems(corpMovablePledgeAgreement, collateral);
		setOtherPledges(corpMovablePledgeAgreement, eagerCollateral.getCollateralAsset());
		corpMovablePledgeAgreement.setPublicRegister(collateral.getPledgeRegistrarName());
		setSignatures(corpMovablePledgeAgreement, colmanDocument);
	}

	/**
	 * Set other pledges to the result
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param collateralAsset            collateral asset
	 */
	private void setOtherPledges(CorpMovablePledgeAgreement corpMovablePledgeAgreement, CollateralAsset collateralAsset) {
		// The asset is unwrapped through getImplementation before the type test, so a holder that
		// wraps a MovableAsset still passes the instanceof check.
		collateralAsset = getImplementation((BusinessEntityHolder) collateralAsset);
		if (collateralAsset instanceof MovableAsset) {
			MovableAsset movableAsset = (MovableAsset) collateralAsset;
			// With no third-party pledges, OtherPledges is left unset rather than set to an empty
			// container; other asset types are skipped entirely.
			if (movableAsset.getThirdPartyPledges().size() == 0) {
				return;
			}
			corpMovablePledgeAgreement.setOtherPledges(rootObjectFactory.createThirdPartyPledges());
			for (ThirdPartyPledge pledge : movableAsset.getThirdPartyPledges()) {
				cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.ThirdPartyPledge thirdPartyPledge = rootObjectFactory
						.createThirdPartyPledge();
				// The signature date is converted with day precision and a time zone, unlike the
				// other dates in this converter, which use toXMLGregorianCalendar.
				thirdPartyPledge.setContractDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(pledge.getContractSignatureDate()));
				thirdPartyPledge.setContractIdentification(pledge.getContractIdentification());
				thirdPartyPledge.setRecordNumber(pledge.getPledgeRegistryRecordNumber());
				// The currency is passed through the CBCOL_Currency mapping, as for the penalty
				// and minimum supplies currencies.
				thirdPartyPledge.setCurrency(getCdmMappedValue("CBCOL_Currency", pledge.getCurrency()));
				thirdPartyPledge.setLimitFixedAmount(pledge.getLimitFixedAmount());
				// Every pledge gets this same fixed pledge type text.
				thirdPartyPledge.setPledgeType("zástavního");
				if (pledge.getThirdPartyPledger() != null) {
					// The pledger is converted only when present; otherwise the pledge is printed
					// without one.
					thirdPartyPledge.setPledger(partnerConverter.convert(pledge.getThirdPartyPledger(), "ZA"));
				}
				corpMovablePledgeAgreement.getOtherPledges().getPledge().add(thirdPartyPledge);
			}
		}
	}

	/**
	 * Set items into result
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param collateral                 collateral
	 */
	private void setItems(CorpMovablePledgeAgreement corpMovablePledgeAgreement, Collateral collateral) {
		// Items are loaded from the plain collateral's asset, while the asset type settings are
		// read from that same asset on the next line.
		List<CollateralAssetItem> itemList = collateralAssetItemManager.findCollateralsAssetItemsForCollateralAsset(
				collateral.getCollateralAsset());
		String assetItemType = collateral.getCollateralAsset().getCollateralTypeSettings().getAssetItemType();
		//there must be item or assetItemType has value "no item"
		if (itemList == null || itemList.size() == 0) {
			// An empty or null item list is allowed only when the asset item type is "no_item";
			// any other type, null included, is rejected here.
			if (assetItemType == null || !assetItemType.equals(ASSET_ITEM_TYPE_NO_ITEM)) {
				throw new ValidationException("cscollateral/missingItems", false);
			}
		}
		// Collects the short descriptions of movable items only, joined with ", ", for example "A"
		// then "B" gives "A, B".
		StringBuffer suppliesDescription = new StringBuffer();
		corpMovablePledgeAgreement.setItems(rootObjectFactory.createMovableItems());
		// The minimum supplies value, its mapped currency and the storage address are copied only
		// when the pledge agreement container exists.
		if (collateral.getPrnCorpMovablePledgeAgrContainer() != null) {
			corpMovablePledgeAgreement.getItems().setMinSuppliesValue(collateral
					.getPrnCorpMovablePledgeAgrContainer().getMinSuppliesValueAmount());
			corpMovablePledgeAgreement.getItems().setMinSuppliesValueCurrency(
					getCdmMappedValue("CBCOL_Currency", collateral
							.getPrnCorpMovablePledgeAgrContainer().getMinSuppliesValueCurrency()));
			corpMovablePledgeAgreement.getItems().setSuppliesAddress(collateral
					.getPrnCorpMovablePledgeAgrContainer().getSuppliesStorageAddress());
		}
		// There is described items
		if (!ASSET_ITEM_TYPE_NO_ITEM.equals(assetItemType)) {
			// iterate over items and convert them according to their types
			for (CollateralAssetItem item : itemList) {
				// Unwrapped so the instanceof checks see the concrete item; items that are neither
				// OtherAssetItem nor MovableAssetItem are skipped and add nothing.
				item = getImplementation((BusinessEntityHolder) item);
				if (item instanceof OtherAssetItem) {
					OtherAssetItem otherAssetItem = (OtherAssetItem) item;
					MovableItem movableItem = rootObjectFactory.createMovableItem();
					// Other asset items carry only a description, and they do not contribute to
					// the supplies description.
					movableItem.setDescription(otherAssetItem.getDescription());
					corpMovablePledgeAgreement.getItems().getItem().add(movableItem);
				} else if (item instanceof MovableAssetItem) {
					MovableAssetItem movableAssetItem = (MovableAssetItem) item;
					MovableItem movableItem = rootObjectFactory.createMovableItem();
					movableItem.setDescription(movableAssetItem.getDescription());
					movableItem.setManufacturer(movableAssetItem.getManufacturer());
					// append supply description
					if (suppliesDescription.length() > 0) {
						suppliesDescription.append(", ");
					}
					suppliesDescription.append(movableAssetItem.getMovableItemShortDesc());
					// cast to means of transport if possible
					if (movableAssetItem instanceof MeanOfTransport) {
						// Vehicle fields are set only for MeanOfTransport items; other movable
						// items print description and manufacturer only.
						movableItem.setBodyNumber(((MeanOfTransport) movableAssetItem).getBodyNumber());
						movableItem.setCarBrandAndModel(((MeanOfTransport) movableAssetItem).getCarBrandAndModel());
						movableItem
								.setLicencePlateNumber(((MeanOfTransport) movableAssetItem).getLicencePlateNumber());
						movableItem.setRegistrationCertificate(((MeanOfTransport) movableAssetItem)
								.getRegistrationCertificate());
						movableItem.setTechnicalCertificate(((MeanOfTransport) movableAssetItem)
								.getTechnicalCertificate());
						// If reading or setting the year throws NumberFormatException, the year is
						// left out and the item is still added.
						try {
							if (movableAssetItem.getYearOfManufacture() != null) {
								movableItem.setYearOfManufacture(movableAssetItem.getYearOfManufacture());
							}
						} catch (NumberFormatException nfe) {
							// year of manufacture is not int. Leave it out
						}
					}
					corpMovablePledgeAgreement.getItems().getItem().add(movableItem);
				}
			}
			// Set only on the described-items path; with "no_item" the supplies description is not
			// written.
			corpMovablePledgeAgreement.getItems().setSuppliesDescription(suppliesDescription.toString());
		}
		if (corpMovablePledgeAgreement.getItems() == null) {
			MovableItems items = new MovableItems();
			corpMovablePledgeAgreement.setItems(items);
		}

		// Reached with zero items either for "no_item" or when every loaded item was of a skipped
		// type; only the first case continues.
		if (corpMovablePledgeAgreement.getItems().getItem().size() == 0) {
			if (assetItemType == null || !assetItemType.equals(ASSET_ITEM_TYPE_NO_ITEM)) {
				// there are no items to collateral. Error
				throw new ValidationException("cscollateral/missingItems", false);
			}
			// should be presented one empty item
			MovableItem movableItem = rootObjectFactory.createMovableItem();
			// For "no_item" the template gets exactly one item with no fields set.
			corpMovablePledgeAgreement.getItems().getItem().add(movableItem);
		}
	}

	/**
	 * Setting of collateral providers partners into the template
	 * Note: These partners are checked here if there is at least one of them.
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param partnerRoles               collateral provide partners
	 */
	private void setCollateralProviders(CorpMovablePledgeAgreement corpMovablePledgeAgreement,
										List<PartnerRole> partnerRoles) {
		// Validation runs before the container is created, so a failed check leaves
		// CollateralProviders unset.
		validateMandatoryMultipleCollateralProvider(partnerRoles);
		corpMovablePledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		for (PartnerRole role : partnerRoles) {
			// Providers are added in list order, each with role code "PZ".
			corpMovablePledgeAgreement.getCollateralProviders().getCollateralProvider()
					.add(partnerConverter.convert(role, "PZ"));
		}
	}

	/**
	 * Setting clients partners into template
	 * Note: These partners are checked here if there is at least one of them.
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param partnerRoles               partners used in this field
	 */
	private void setClients(CorpMovablePledgeAgreement corpMovablePledgeAgreement, List<PartnerRole> partnerRoles) {
		// Validation runs before the container is created, so a failed check leaves Clients unset.
		validateMandatoryMultipleClient(partnerRoles);

		corpMovablePledgeAgreement.setClients(rootObjectFactory.createClients());
		for (PartnerRole role : partnerRoles) {
			corpMovablePledgeAgreement.getClients().getClient().add(partnerConverter.convert(role, "CL"));
		}
	}

	/**
	 * Setting co debtor partners into template.
	 * Note: In case of co debtors could be zero partners.
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param partnerRoles               partners used in this field
	 */
	private void setCoDebtors(CorpMovablePledgeAgreement corpMovablePledgeAgreement, List<PartnerRole> partnerRoles) {
		// Co-debtors are optional: when the check returns false the CoDebtors container is not
		// created at all.
		if (validateOptionalCoDebtor(partnerRoles)) {
			corpMovablePledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
			for (PartnerRole role : partnerRoles) {
				corpMovablePledgeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(role, "CB"));
			}
		}
	}

	/**
	 * Setting all loan items into the result
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param collateral                 document collateral
	 */
	private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter,
						  ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter, CorpMovablePledgeAgreement corpMovablePledgeAgreement,
						  Collateral collateral) {
		// The second argument is false; when the check returns false, Loans is left unset and
		// nothing below runs.
		if (validateSecuredLoans(collateral, false)) {
			corpMovablePledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());

			// Copied into a new list so sorting does not reorder the container's own item
			// collection.
			List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
			// Sorted with a MultipleComparator built from the loan-type comparator and then the
			// agreement-number comparator.
			Collections.sort(itemList, new MultipleComparator(
					new SecuredLoanComparatorByLoanType(),
					new SecuredLoanComparatorByLoanAgreementNumber()));

			for (PrnSecuredLoanItem item : itemList) {
				// do not print deleted items
				if (item.isDeleted() != null && item.isDeleted()) {
					// A null deleted flag counts as not deleted, so only items explicitly marked
					// deleted are skipped.
					continue;
				}
				corpMovablePledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
			}
			// Sums are not sorted; the non-deleted ones are added in the container's order, and a
			// null deleted flag also counts as not deleted.
			for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
				// do not print deleted items
				if (sum.isDeleted() != null && sum.isDeleted()) {
					continue;
				}
				corpMovablePledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
			}
			corpMovablePledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar
					(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
			// This date comes from the collateral itself, while the previous one comes from the
			// secured-loans container.
			corpMovablePledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.
					toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
		}
	}

	/**
	 * Setting of penalty from document into the result.
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param document                   used document
	 */
	private void setPenalty(CorpMovablePledgeAgreement corpMovablePledgeAgreement, InternalDocument document) {
		// The penalty is always created, even when the document holds no penalty values.
		corpMovablePledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
		try {
			corpMovablePledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
		} catch (NumberFormatException nfe) {
			// If reading or setting the amount throws NumberFormatException, the amount falls back
			// to zero instead of failing the whole conversion.
			corpMovablePledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
		}
		// A null percent stays null; otherwise the stored value is multiplied by ONE_HUNDRED
		// before printing.
		corpMovablePledgeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null : document
				.getPrnPenaltyPercent().multiply(ONE_HUNDRED));

		corpMovablePledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document
				.getPrnPenaltyCurrency()));
	}

	/**
	 * Setting of all signature into the result
	 *
	 * @param corpMovablePledgeAgreement result
	 * @param colmanDocument             used document
	 */
    private void setSignatures(CorpMovablePledgeAgreement corpMovablePledgeAgreement,
		InternalDocument colmanDocument) {
		// Signatures need both a segment and bank representatives on the template definition;
		// without either, Signatures is left unset.
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		//Segment and bank representatives must be set up
		if (StringUtils.isEmpty(printingTemplateDefinition.getSegment()) || printingTemplateDefinition.getBankRepresentatives() == null) {
			return;
		}
		// Holds pairs of partner role class and role code passed to the signature converter; it
		// stays empty when the provider check fails.
		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
		// collateral providers
		if (validateSignatures(colmanDocument, false)) {
            // Collateral providers sign under role code "PZ", matching the code used in
            // setCollateralProviders.
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
		}

		// Called even when signatureKeys is empty, so the bank side can still be converted without
		// provider signatures.
		corpMovablePledgeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures
                (this, colmanDocument, printingTemplateDefinition, signatureKeys));
	}
}
