/*
 * Builds the printable corporate movable pledge agreement from an internal document and the
 * collateral it refers to. The public convert methods create the root object and then fill it in a
 * fixed order: partner roles (collateral providers, clients, co-debtors), the optional supplier,
 * bank address, secured loans, penalty, agreement identity, ownership type, movable type, items
 * with pledge shares, third-party pledges and the public register. The subjectToContractRegister
 * flag is state shared across the partner setters: convert resets it to false first, and
 * checkContractRegister can only raise it to true, so the reset must come before any partner is
 * added. Missing asset owners or missing asset items stop the conversion with a
 * ValidationException.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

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
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.CorpMovablePledgeAgreement;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.MovableItem;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.MovableItems;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.PledgeShare;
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
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registered as the model converter from InternalDocument to CorpMovablePledgeAgreement; it relies
 * on helpers inherited from TemplateConverter, such as the collateral manager, code-list mapping,
 * implementation unwrapping and the partner and loan validations.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpMovablePledgeAgreement.class)
public class ColmanDocumentToCorpMovablePledgeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpMovablePledgeAgreement> {

    /**
     * Collateral categories printed as they are; convert replaces any other category with "OMO".
     */
    private static final List<String> ACCEPTABLE_MOVABLE_TYPES = Arrays.asList(new String[] { "TRN", "STO", "OMO" });

    /**
     * Factory for the root template types; the fields below create penalty, secured-loan and
     * fraction types from their own schema packages.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();

    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();

    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();

    private cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleObjectFactory = new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();

    /**
     * The shared partner converter receives this converter; each call passes a role code such as
     * "PZ", "CL", "CB", "DOD" or "ZA" that marks where the partner appears in the printout.
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    /**
     * Resolved once, when the converter is constructed, so construction needs a working EJB lookup
     * through EJBHelper.
     */
    private CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);

    /**
     * Untyped entry point that delegates to the typed convert below.
     */
    public Object convertDocument(InternalDocument doc) {
        return this.convert(doc);
    }

    /**
     * Creates an empty root through the factory and fills it in place, so both entry points share
     * one filling routine.
     */
    public CorpMovablePledgeAgreement convert(InternalDocument colmanDocument) {
        CorpMovablePledgeAgreement corpMovablePledgeAgreement = rootObjectFactory.createCorpMovablePledgeAgreement();
        convert(colmanDocument, corpMovablePledgeAgreement);
        return corpMovablePledgeAgreement;
    }

    public void convert(InternalDocument colmanDocument, CorpMovablePledgeAgreement corpMovablePledgeAgreement) {

        Collateral collateral = getDocumentCollateral(colmanDocument);
        // The returned array is read by position: index 0 holds collateral providers, 1 holds
        // clients and 2 holds co-debtors.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        // Must run before the partner setters, because checkContractRegister only ever switches
        // this flag from false to true.
        corpMovablePledgeAgreement.setSubjectToContractRegister(false);
        corpMovablePledgeAgreement.setEvaluationDays(colmanDocument.getEvaluationDays());
        corpMovablePledgeAgreement.setPropertyRestriction(colmanDocument.getPropertyRestriction());
        corpMovablePledgeAgreement.setDirectSaleClarification(colmanDocument.getDirectSaleClarification());
        corpMovablePledgeAgreement.setRetentionTitle(colmanDocument.getRetentionTitle());

        corpMovablePledgeAgreement.setPrnPledgeRank(colmanDocument.getPrnPledgeRank());

        setCollateralProviders(corpMovablePledgeAgreement, collateralProviderList, colmanDocument);

        // The supplier block is written only when the collateral has both the pledge container and
        // a supplier; otherwise the suppliers element stays unset.
        if (collateral.getPrnCorpMovablePledgeAgrContainer() != null && collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier() != null) {
            corpMovablePledgeAgreement.setSuppliers(rootObjectFactory.createSuppliers());
            corpMovablePledgeAgreement.getSuppliers().setSupplier(partnerConverter.convert(collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier(), "DOD"));
        }

        // Clients and co-debtors go through the same contract-register check as the collateral
        // providers, each under its own role name.
        setClients(corpMovablePledgeAgreement, clientList, colmanDocument);
        setCoDebtors(corpMovablePledgeAgreement, coDebtorList, colmanDocument);

        ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
        corpMovablePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

        ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
        ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();

        // Loans come from the collateral's secured-loan container, not from the document.
        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpMovablePledgeAgreement, collateral);

        // penalty definition
        setPenalty(corpMovablePledgeAgreement, colmanDocument);

        corpMovablePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
        corpMovablePledgeAgreement.setAgreementName(colmanDocument.getPrnCurrentContractName());
        corpMovablePledgeAgreement.setSignatureDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));

        // A null extRegistrNeeded Boolean is printed as false rather than left empty.
        corpMovablePledgeAgreement.setExtRegistrNeeded((collateral.getExtRegistrNeeded() != null && collateral.getExtRegistrNeeded()) ? true : false);

        // Finds the partner roles of this single collateral, using a query built from the
        // MovableOwner and OtherAssetOwner role classes; only the size of the result and its first
        // entry's SJM partner are used below.
        List<PartnerRole> partnerRoles = collateralManager.findPartnersForCollaterals(Sets.newHashSet(collateral),
                new PartnerRoleQueryType(PartnerRoleQueryType.PartnerRoleQueryDefaultOperation.DENY, MovableOwner.class,
                        OtherAssetOwner.class));

        // One partner gives "SOL", or "SJM" if that partner has an SJM partner; two or more give
        // "POD"; an empty result throws the missing-asset-owner validation error.
        if (partnerRoles.size() == 1) {
            if (partnerRoles.get(0).getSjmPartner() == null) {
                corpMovablePledgeAgreement.setOwnershipType("SOL");
            }
            else {
                corpMovablePledgeAgreement.setOwnershipType("SJM");
            }
        }
        else if (partnerRoles.size() > 1) {
            corpMovablePledgeAgreement.setOwnershipType("POD");
        }
        else {
            throw new ValidationException("cscollateral/missingAssetOwner", false);
        }

        // Eagerly loaded copy of the collateral, used for the category and for the third-party
        // pledges of its asset.
        Collateral fullCollateral = this.collateralManager.findCollateralEagerly(collateral.getId());

        String movableType = fullCollateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCategory();

        // Example: a category of "STO" is kept, while any category outside the list, or a null
        // one, becomes "OMO".
        if (!ACCEPTABLE_MOVABLE_TYPES.contains(movableType)) {
            movableType = "OMO";
        }

        corpMovablePledgeAgreement.setMovableType(movableType);

        // setItems works on the original collateral and looks its items up through the asset item
        // manager; setOtherPledges uses the eagerly loaded asset.
        setItems(corpMovablePledgeAgreement, collateral);
        setOtherPledges(corpMovablePledgeAgreement, fullCollateral.getCollateralAsset());

        corpMovablePledgeAgreement.setPublicRegister(collateral.getPledgeRegistrarName());
    }

    /**
     * Marker asset item type meaning the asset legitimately has no items; compared with equals
     * against the type from the collateral type settings.
     */
    private static final Object ASSET_ITEM_TYPE_NO_ITEM = "no_item";

    /**
     * Copies third-party pledges into the printout only when the unwrapped asset is a MovableAsset
     * with at least one pledge; in any other case the otherPledges element is never created.
     */
    private void setOtherPledges(CorpMovablePledgeAgreement corpMovablePledgeAgreement, CollateralAsset collateralAsset) {
        collateralAsset = getImplementation(collateralAsset);
        if (collateralAsset instanceof MovableAsset) {
            MovableAsset movableAsset = (MovableAsset) collateralAsset;
            if (movableAsset.getThirdPartyPledges().size() == 0) {
                return;
            }

            corpMovablePledgeAgreement.setOtherPledges(rootObjectFactory.createThirdPartyPledges());

            for (ThirdPartyPledge pledge : movableAsset.getThirdPartyPledges()) {
                // Each domain pledge becomes a new template ThirdPartyPledge with the same name
                // from the template package, hence the fully qualified type.
                cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.ThirdPartyPledge thirdPartyPledge = rootObjectFactory.createThirdPartyPledge();
                thirdPartyPledge.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(pledge.getContractSignatureDate()));
                thirdPartyPledge.setContractIdentification(pledge.getContractIdentification());
                thirdPartyPledge.setPledgeRegistryRecordNumber(pledge.getPledgeRegistryRecordNumber());
                // Currency codes are translated through the CBCOL_Currency code list rather than
                // copied.
                thirdPartyPledge.setCurrency(getCdmMappedValue("CBCOL_Currency", pledge.getCurrency()));
                thirdPartyPledge.setLimitFixedAmount(pledge.getLimitFixedAmount());
                // The pledge type is the same fixed wording for every pledge.
                thirdPartyPledge.setPledgeType("zástavního");
                thirdPartyPledge.setEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledge.getEffectivenessDate()));
                thirdPartyPledge.setForcedEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledge.getForcedEffectivenessDate()));
                thirdPartyPledge.setLimitFixedAmountBCCY(pledge.getLimitFixedAmountBCCY());
                thirdPartyPledge.setNote(pledge.getNote());
                // An empty or missing holder name is printed as an empty string rather than left
                // out.
                thirdPartyPledge.setOtherPledgeHolder(StringUtils.isEmpty(pledge.getOtherPledgeHolder()) ? "" : pledge.getOtherPledgeHolder());
                thirdPartyPledge.setRank(pledge.getRank());
                thirdPartyPledge.setReducedLimitFixedAmount(pledge.getReducedLimitFixedAmount());
                thirdPartyPledge.setReducedlimitFixedAmountBCCY(pledge.getReducedlimitFixedAmountBCCY());
                thirdPartyPledge.setValidTo(ConverterUtil.toXMLGregorianCalendar(pledge.getValidTo()));

                // The pledger is converted with role code "ZA" only when the pledge has a
                // third-party pledger; otherwise the pledger stays unset.
                if (pledge.getThirdPartyPledger() != null) {
                    thirdPartyPledge.setPledger(partnerConverter.convert(pledge.getThirdPartyPledger(), "ZA"));
                }
                corpMovablePledgeAgreement.getOtherPledges().getPledge().add(thirdPartyPledge);
            }
        }
    }

    /**
     * Fills the items block: the supplies container values, one MovableItem per asset item with a
     * comma-joined supplies description, and an equal pledge share for each owner of a movable
     * asset.
     */
    private void setItems(CorpMovablePledgeAgreement corpMovablePledgeAgreement, Collateral collateral) {
        List<CollateralAssetItem> itemList = collateralAssetItemManager.findCollateralsAssetItemsForCollateralAsset(collateral.getCollateralAsset());
        String assetItemType = collateral.getCollateralAsset().getCollateralTypeSettings().getAssetItemType();
        // A null or empty item list is accepted only when the asset item type is the no-item
        // marker; any other type, including null, throws the missing-items validation error.
        if (itemList == null || itemList.size() == 0) {
            if (assetItemType == null || !assetItemType.equals(ASSET_ITEM_TYPE_NO_ITEM)) {
                throw new ValidationException("cscollateral/missingItems", false);
            }
        }

        // Collects the short descriptions of movable items, joined by ", "; for example items
        // "Lathe" and "Press" give "Lathe, Press".
        StringBuffer suppliesDescription = new StringBuffer();
        corpMovablePledgeAgreement.setItems(rootObjectFactory.createMovableItems());

        // Minimum supplies value, its mapped currency and the storage address come only from the
        // optional pledge agreement container.
        if (collateral.getPrnCorpMovablePledgeAgrContainer() != null) {
            corpMovablePledgeAgreement.getItems().setMinSuppliesValue(collateral.getPrnCorpMovablePledgeAgrContainer().getMinSuppliesValueAmount());
            corpMovablePledgeAgreement.getItems().setMinSuppliesValueCurrency(getCdmMappedValue("CBCOL_Currency", collateral.getPrnCorpMovablePledgeAgrContainer().getMinSuppliesValueCurrency()));
            corpMovablePledgeAgreement.getItems().setSuppliesAddress(collateral.getPrnCorpMovablePledgeAgrContainer().getSuppliesStorageAddress());
        }

        // The item loop runs only for asset item types other than the no-item marker, so a null
        // item list allowed above is never iterated.
        if (!ASSET_ITEM_TYPE_NO_ITEM.equals(assetItemType)) {
            for (CollateralAssetItem item : itemList) {
                item = getImplementation(item);
                // Other-asset items are listed as a MovableItem with no fields set, so the
                // printout shows an entry for each of them.
                if (item instanceof OtherAssetItem) {
                    MovableItem movableItem = rootObjectFactory.createMovableItem();
                    corpMovablePledgeAgreement.getItems().getItem().add(movableItem);
                }
                else if (item instanceof MovableAssetItem) {
                    MovableAssetItem movableAssetItem = (MovableAssetItem) item;
                    MovableItem movableItem = rootObjectFactory.createMovableItem();
                    movableItem.setManufacturer(movableAssetItem.getManufacturer());

                    // The separator is added before each description except the first, so the text
                    // never begins or ends with a comma.
                    if (suppliesDescription.length() > 0) {
                        suppliesDescription.append(", ");
                    }
                    suppliesDescription.append(movableAssetItem.getMovableItemShortDesc());

                    movableItem.setMovableItemShortDesc(movableAssetItem.getMovableItemShortDesc());

                    // Vehicle details such as body number, brand and model, plates and
                    // certificates are copied only for means of transport.
                    if (movableAssetItem instanceof MeanOfTransport) {
                        movableItem.setBodyNumber(((MeanOfTransport) movableAssetItem).getBodyNumber());
                        movableItem.setCarBrandAndModel(((MeanOfTransport) movableAssetItem).getCarBrandAndModel());
                        movableItem.setLicencePlateNumber(((MeanOfTransport) movableAssetItem).getLicencePlateNumber());
                        movableItem.setRegistrationCertificate(((MeanOfTransport) movableAssetItem).getRegistrationCertificate());
                        movableItem.setTechnicalCertificate(((MeanOfTransport) movableAssetItem).getTechnicalCertificate());
                        // A NumberFormatException here is swallowed, leaving the year of
                        // manufacture unset instead of failing the whole printout.
                        try {
                            if (movableAssetItem.getYearOfManufacture() != null) {
                                movableItem.setYearOfManufacture(movableAssetItem.getYearOfManufacture());
                            }
                        } catch (NumberFormatException e) {

                        }
                    }
                    corpMovablePledgeAgreement.getItems().getItem().add(movableItem);
                }
            }
            // The supplies description is written only when items were processed, so a no-item
            // asset has none.
            corpMovablePledgeAgreement.getItems().setSuppliesDescription(suppliesDescription.toString());
        }

        if (corpMovablePledgeAgreement.getItems() == null) {
            MovableItems movable = new MovableItems();
            corpMovablePledgeAgreement.setItems(movable);
        }

        // Pledge shares split the asset equally among its owners: with three owners each gets the
        // fraction 1/3, whatever their real ownership shares are.
        CollateralAsset collateralAsset = getImplementation(collateral.getCollateralAsset());
        if (collateralAsset instanceof MovableAsset) {
            // The pledgeShares container is created only when there are owners, so the loop below
            // adds nothing when the list is empty.
            if (CollectionUtils.isNotEmpty(((MovableAsset) collateralAsset).getAssetOwners())) {
                corpMovablePledgeAgreement.getItems().setPledgeShares(rootObjectFactory.createPledgeShares());
            }
            for (MovableOwner owner : ((MovableAsset) collateralAsset).getAssetOwners()) {
                PledgeShare pledgeShare = rootObjectFactory.createPledgeShare();
                CSFraction ownerShare = simpleObjectFactory.createCSFraction();
                ownerShare.setNumerator(1L);
                ownerShare.setDenominator(((MovableAsset) collateralAsset).getAssetOwners().size());
                pledgeShare.setOwnerShare(ownerShare);
                // Owners are added as referred partners, in the form produced by
                // convertToReferred, not as full partner records like the parties.
                pledgeShare.getPledger().add(partnerConverter.convertToReferred(owner));

                corpMovablePledgeAgreement.getItems().getPledgeShares().getPledgeShare().add(pledgeShare);
            }
        }
    }

    /**
     * Writes each collateral provider with role code "PZ", after the inherited validation of the
     * provider list.
     */
    private void setCollateralProviders(CorpMovablePledgeAgreement corpMovablePledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {

        validateMandatoryMultipleCollateralProvider(partnerRoles);

        corpMovablePledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());

        for (PartnerRole partnerRole : partnerRoles) {
            Partner partner = partnerConverter.convert(partnerRole, "PZ");

            // set SubjectToContractRegister
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
                checkContractRegister(partner, corpMovablePledgeAgreement);
            }

            corpMovablePledgeAgreement.getCollateralProviders().getCollateralProvider().add(partner);

        }
    }

    /**
     * Same pattern as the collateral providers, with role code "CL" and the role name "client".
     */
    private void setClients(CorpMovablePledgeAgreement corpMovablePledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {

        validateMandatoryMultipleClient(partnerRoles);

        corpMovablePledgeAgreement.setClients(rootObjectFactory.createClients());
        for (PartnerRole partnerRole : partnerRoles) {
            Partner partner = partnerConverter.convert(partnerRole, "CL");

            // set SubjectToContractRegister
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
                checkContractRegister(partner, corpMovablePledgeAgreement);
            }
            corpMovablePledgeAgreement.getClients().getClient().add(partner);
        }
    }

    /**
     * Co-debtors are optional: the container is created and filled only when
     * validateOptionalCoDebtor returns true, otherwise the element stays unset.
     */
    private void setCoDebtors(CorpMovablePledgeAgreement corpMovablePledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        if (validateOptionalCoDebtor(partnerRoles)) {
            corpMovablePledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CB");
                // set SubjectToContractRegister
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
                    checkContractRegister(partner, corpMovablePledgeAgreement);
                }
                corpMovablePledgeAgreement.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
            CorpMovablePledgeAgreement corpMovablePledgeAgreement, Collateral collateral) {

        // The whole loans block, including both validity dates, is written only when
        // validateSecuredLoans accepts the collateral.
        if (validateSecuredLoans(collateral, true)) {
            corpMovablePledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());

            // The items are copied into a new list before sorting, so the container's own
            // collection keeps its order.
            List<PrnSecuredLoanItem> itemList = new ArrayList<>(collateral.getPrnSecLoansContainer().getItems());
            // Loans are ordered by loan type first, and by loan agreement number within the same
            // type.
            Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));

            for (PrnSecuredLoanItem item : itemList) {
                // A null deleted flag counts as not deleted; only items explicitly marked deleted
                // are left out.
                if (item.isDeleted() != null && item.isDeleted())
                    continue;
                corpMovablePledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
            }

            // Totals skip deleted sums in the same way but keep the container's order, as they are
            // not sorted.
            for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
                if (sum.isDeleted() != null && sum.isDeleted())
                    continue;
                corpMovablePledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
            }

            // The validity date for future receivables comes from the loans container, while the
            // one for other future receivables comes from the collateral itself.
            corpMovablePledgeAgreement.getLoans().setValidToForFutureReceivables(
                    ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
            corpMovablePledgeAgreement.getLoans().setValidToForOtherFutureRec(
                    ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
        }
    }

    /**
     * The penalty element is always created, even when the document has no penalty values.
     */
    private void setPenalty(CorpMovablePledgeAgreement corpMovablePledgeAgreement, InternalDocument document) {
        corpMovablePledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());

        // If reading the amount throws a NumberFormatException, the amount is printed as zero.
        try {
            corpMovablePledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
        } catch (NumberFormatException e) {
            corpMovablePledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
        }

        // A null percent stays null; otherwise the stored value is multiplied by the inherited
        // ONE_HUNDRED constant before printing.
        corpMovablePledgeAgreement.getPenalty().setPercent(
                document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
        // The penalty currency is mapped through the same CBCOL_Currency code list as the other
        // currencies.
        corpMovablePledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
    }

    /**
     * Set corpMovablePledgeAgreement.subjectToContractRegister to true in case any of subjects is
     * subject to contract register.
     *
     * @param partner
     *            Partner
     * @param corpMovablePledgeAgreement
     *            CorpMovablePledgeAgreement root object
     */
    private void checkContractRegister(Partner partner, CorpMovablePledgeAgreement corpMovablePledgeAgreement) {
        // Once the flag is true it is never reset: if a provider is not subject to the register
        // but a later client is, the agreement ends up true.
        if (corpMovablePledgeAgreement.isSubjectToContractRegister() == false) {
            // A missing organisation or a null register flag counts as not subject to the contract
            // register.
            Boolean isSubjectToContractRegister = partner.getOrganisation() != null
                    && partner.getOrganisation().isSubjectToContractRegister() != null
                    && partner.getOrganisation().isSubjectToContractRegister().booleanValue();
            corpMovablePledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }
}
