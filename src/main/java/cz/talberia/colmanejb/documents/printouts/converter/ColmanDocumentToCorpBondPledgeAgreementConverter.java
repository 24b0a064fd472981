/*
 * Builds a printable corporate bond pledge agreement from an internal document. The typed convert
 * makes an empty agreement from the object factory and fills it in a fixed order. First come the
 * agreement number, the partner lists (collateral providers, clients, co-debtors), the bank
 * address, the penalty, the secured loans, the signatures and the optional bond-details flags. The
 * collateral is then reloaded eagerly, and its asset feeds the evidence, the bond block and the
 * third-party pledges. A failed check throws ValidationException and stops the run, leaving the
 * agreement only partly filled.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.security.Bonds;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnBondDetailsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.Bond;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.BondPledgeShare;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.BondPledgeShareBlock;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.CorpBondPledgeAgreement;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.util.ColmanFraction;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Converts colman document to the template CorpBondPledgeAgreement.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpBondPledgeAgreement.class)
public class ColmanDocumentToCorpBondPledgeAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpBondPledgeAgreement> {
    /**
     * The root object factory.
     */
    private final ObjectFactory rootObjectFactory = new ObjectFactory();
    /**
     * The partner converter.
     */
    private final ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);
    /**
     * The three managers are looked up through the EJBHelper singleton when the converter is
     * constructed, not on each conversion; they serve the bond refresh and the evidence code-list
     * lookup.
     */
    private final CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
    private final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    private final UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

    /**
     * Generic entry point returning Object; it only delegates to the typed convert, so both paths
     * yield the same freshly built agreement.
     */
    @Override
    public Object convertDocument(final InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    @Override
    public CorpBondPledgeAgreement convert(final InternalDocument colmanDocument) {
        // A new root object is created on every call, so no agreement data is carried between
        // documents through this instance.
        final CorpBondPledgeAgreement cbpa = rootObjectFactory.createCorpBondPledgeAgreement();
        convert(colmanDocument, cbpa);
        return cbpa;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convert(final InternalDocument colmanDocument, final CorpBondPledgeAgreement cbpa) {
        // The same collateral feeds the loans, the bond-details flags and the later eager reload,
        // so it is read once here.
        final Collateral collateral = getDocumentCollateral(colmanDocument);
        cbpa.setAgreementNumber(getAgreementNumber(colmanDocument));
        // The array is read by position: index 0 holds collateral providers, 1 clients and 2
        // co-debtors, and this order must match what getPartnerRoleLists returns.
        final List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        final List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        final List<PartnerRole> clientList = partnerRoleLists[1];
        final List<PartnerRole> coDebtorList = partnerRoleLists[2];
        // Providers are validated and set before the optional clients and co-debtors, so a
        // provider validation error stops the run before anything else about partners is written.
        setCollateralProviders(cbpa, collateralProviderList);
        setClients(cbpa, clientList);
        setCoDebtors(cbpa, coDebtorList);
        cbpa.setBankAddress(new ColmanBankAddressToBankAddressConverter().convert(colmanDocument));
        setPenalty(cbpa, colmanDocument);
        setLoans(cbpa, collateral);
        setSignatures(cbpa, colmanDocument);

        // Without a bond-details container the account number, emitter consent and earnings stay
        // unset; inside it a null Boolean flag is written as false.
        if (collateral.getPrnBondDetailsContainer() != null) {
            cbpa.setAccountNumber(collateral.getPrnBondDetailsContainer().getAccountNumber());

            cbpa.setEmitterConsent(collateral.getPrnBondDetailsContainer() != null && collateral.getPrnBondDetailsContainer().getEmitterConsentRequired() != null &&
                    collateral.getPrnBondDetailsContainer().getEmitterConsentRequired());
            cbpa.setEarnings(collateral.getPrnBondDetailsContainer().getIncludingEarning() != null && collateral.getPrnBondDetailsContainer().getIncludingEarning());
        }

        // The collateral is reloaded eagerly by id so that its asset items and third-party pledges
        // are loaded; the one asset instance is shared by the three steps below.
        CollateralAsset collateralAsset = collateralManager.findCollateralEagerly(collateral.getId()).getCollateralAsset();
        setEvidences(cbpa, collateral.getPrnBondDetailsContainer(), collateralAsset);
        setBondBlock(cbpa, collateralAsset);
        setOtherPledges(cbpa, collateralAsset);
    }

    /**
     * Only the first asset item is inspected: it must be Bonds or a ValidationException is thrown,
     * and its security registrar code then picks the evidence text. An asset with no items leaves
     * the registrar null, so evidence stays unset.
     */
    private void setEvidences(final CorpBondPledgeAgreement cbpa, final PrnBondDetailsContainer prnBondDetailsContainer, final CollateralAsset collateralAsset) {
        String securityRegistrar = null;

        Iterator<CollateralAssetItem> iterator = collateralAsset.getAssetItems().iterator();
        if (iterator.hasNext()) {
            CollateralAssetItem assetItem = iterator.next();
            if (!(assetItem instanceof Bonds)) {
                throw new ValidationException("cscollateral/mustHaveBond", false);
            }
            // The item is passed through refreshBonds and the returned instance, not the original,
            // is read for the registrar.
            Bonds bonds = collateralAssetItemManager.refreshBonds((Bonds) assetItem);
            securityRegistrar = bonds.getSecurityRegistrar();
        }

        if (securityRegistrar == null) {
            return;
        }

        // Registrar "19" leaves evidence unset; "18" copies the typed-in evidence from the
        // bond-details container, or null when there is none; any other code, say "7", is looked
        // up in the CBCOL_SecurityRegistrar code base and its display name is printed.
        if (securityRegistrar.equals("19")) {
            return;
        } else if (securityRegistrar.equals("18")) {
            cbpa.setEvidence(prnBondDetailsContainer == null ? null : prnBondDetailsContainer.getEvidence());
        } else {
            // evidence is the registrar's display name from the code list
            final CodeElement ce = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                    "CBCOL_SecurityRegistrar", securityRegistrar, "cscollateral");
            // The display name is resolved in the language named by the default_language
            // application property.
            final String dn = universalLanguageManager.getValue(ce.getDisplayNameUniv(), ApplicationProperties.getProperty("default_language"));
            cbpa.setEvidence(dn);
        }

    }

    //----------------- region Security asset -------------------------------------

    private void setBondBlock(final CorpBondPledgeAgreement cbpa, CollateralAsset collateralAsset) {
        // The block is attached to the agreement before it is filled, so it stays on the agreement
        // even if a later check in this method throws.
        BondPledgeShareBlock bondPledgeShareBlock = rootObjectFactory.createBondPledgeShareBlock();
        cbpa.setBondBlock(bondPledgeShareBlock);

        // Every Bonds item becomes one Bond entry in asset order; items of other types are skipped
        // here without error.
        for (Iterator<CollateralAssetItem> iterator = collateralAsset.getAssetItems().iterator(); iterator.hasNext();) {
            CollateralAssetItem item = iterator.next();

            if (item instanceof Bonds) {
                Bonds bonds = collateralAssetItemManager.refreshBonds((Bonds) item);
                Bond bond = rootObjectFactory.createBond();
                // The bond is added to the block before its fields are set, so a failing emitter
                // or ISIN check below throws with a partly filled entry already in the list.
                bondPledgeShareBlock.getBond().add(bond);

                bond.setBondName(bonds.getSecurityName());
                bond.setBondType(getCdmMappedValue("CBCOL_BondType", bonds.getBondType()));

                // Each bond must have an emitter, because it is converted to a partner with role
                // code "VY".
                if (bonds.getItemEmitter() == null) {
                    throw new ValidationException("cscollateral/missingBondItemEmitter", false);
                }

                bond.setEmitter(partnerConverter.convert(bonds.getItemEmitter(), "VY"));
                bond.setCurrency(getCdmMappedValue("CBCOL_Currency", bonds.getAsset().getCurrency()));

                // An ISIN of 12 characters passes and one of 13 throws, with the limit passed as a
                // message parameter; a null ISIN is printed as an empty string.
                final int ISIN_MAX_LENGTH = 12;
                if (bonds.getIsin() != null && bonds.getIsin().length() > ISIN_MAX_LENGTH) {
                    throw new ValidationException("cscollateral/tooLongSecurityItemIsin", false, "" + ISIN_MAX_LENGTH);
                }
                bond.setIsin(bonds.getIsin() == null ? "" : bonds.getIsin());

                // A null publicly-traded flag is printed as false.
                bond.setSecurityPubliclyTraded(bonds.getSecurityPubliclyTraded() != null && bonds.getSecurityPubliclyTraded());
                bond.setNominalValue(bonds.getNominalValue());
                bond.setItemNumber(bonds.getItemNumber());

            }
        }
        // At least one Bonds item must exist; an asset holding only other item types fails here.
        if (bondPledgeShareBlock.getBond().size() == 0) {
            throw new ValidationException("cscollateral/missingBond", false);
        }

        // The asset is passed through getImplementation before the SecurityAsset check, and only
        // the returned object is cast; the owners and shares come from it.
        collateralAsset = getImplementation(collateralAsset);
        if (!(collateralAsset instanceof SecurityAsset)) {
            throw new ValidationException("cscollateral/collateralAssetIsNotSecurityAsset", false);
        }

        final cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleObjectFactory = new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();

        final SecurityAsset securityAsset = (SecurityAsset) collateralAsset;

        // A security asset with no owners is rejected before the pledge-shares container is
        // created.
        if (securityAsset.getOwner().size() == 0) {
            throw new ValidationException("cscollateral/missingSecurityAssetOwner", false);
        }

        bondPledgeShareBlock.setPledgeShares(rootObjectFactory.createBondPledgeShares());
        // Sorting a copy by CLUID leaves the order of the asset's own owner collection untouched
        // while giving the printout a stable order.
        List<SecurityOwner> lst = new ArrayList<SecurityOwner>(securityAsset.getOwner());

        Collections.sort(lst, new PartnerRoleComparatorByCluid());
        for (SecurityOwner securityOwner : lst) {
            BondPledgeShare bondPledgeShare = rootObjectFactory.createBondPledgeShare();

            bondPledgeShareBlock.getPledgeShares().getPledgeShare().add(bondPledgeShare);

            // The owner's share text is parsed into a fraction; if parsing yields null the whole
            // conversion fails. Each owner produces exactly one pledge share with one pledger.
            final ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(securityOwner.getOwnerShare());

            if (fraction == null) {
                throw new ValidationException("cscollateral/missingSecurityOwnerOwnerShare", false);
            }

            final CSFraction ownerShare = simpleObjectFactory.createCSFraction();
            // Numerator and denominator are copied separately as longs, so a share of 1/3 prints
            // as numerator 1 and denominator 3, never as a decimal.
            ownerShare.setNumerator(fraction.getNumerator().longValue());
            ownerShare.setDenominator(fraction.getDenominator().longValue());
            bondPledgeShare.setOwnerShare(ownerShare);

            // Owners are added as referred partners through convertToReferred, not through the
            // role-coded convert used for the other partners.
            bondPledgeShare.getPledger().add(partnerConverter.convertToReferred(securityOwner));
        }
    }

    private void setLoans(final CorpBondPledgeAgreement cbpa, final Collateral collateral) {

        // Secured-loan validation runs before the loans element is created, so a failure leaves
        // the agreement without loans.
        validateSecuredLoans(collateral, true);

        final cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory slof = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
        cbpa.setLoans(slof.createLoans());

        final ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
        final ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
        // The items are copied and sorted by loan type, then by loan agreement number, leaving the
        // container's own list order unchanged.
        List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
        Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
        for (PrnSecuredLoanItem item : itemList) {
            // A null deleted flag counts as not deleted, so only items explicitly marked deleted
            // are left out.
            if (item.isDeleted() == null || !item.isDeleted()) { // show only not deleted
                cbpa.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
            }
        }
        // Loan sums are taken in stored order without sorting, with the same deleted-flag rule as
        // the items.
        for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
            if (sum.isDeleted() == null || !sum.isDeleted()) { // show only not deleted
                cbpa.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
            }
        }

        // The future-receivables date comes from the secured-loans container, while the
        // other-future-receivables date comes from the collateral itself.
        cbpa.getLoans().setValidToForFutureReceivables(
                ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
        cbpa.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
    }

    private void setOtherPledges(final CorpBondPledgeAgreement cbpa, final CollateralAsset collateralAsset) {
        // With no third-party pledges the otherPledges element is not created at all.
        if (collateralAsset.getThirdPartyPledges().isEmpty()) {
            return;
        }
        // The container is created before filtering, so if every pledge lacks a third-party
        // pledger it appears empty rather than absent.
        cbpa.setOtherPledges(rootObjectFactory.createThirdPartyPledges());

        // sorted by effectiveness date, then by id
        List<ThirdPartyPledge> pledgeList = new ArrayList<ThirdPartyPledge>(collateralAsset.getThirdPartyPledges());
        // Earlier effectiveness date first; equal dates fall back to id order, so two pledges
        // dated the same day with ids 5 and 3 print as 3 then 5.
        Collections.sort(pledgeList, new Comparator<ThirdPartyPledge>() {
            @Override
            public int compare(ThirdPartyPledge o1, ThirdPartyPledge o2) {
                if (o1.getEffectivenessDate().before(o2.getEffectivenessDate())) {
                    return -1;
                } else if (o1.getEffectivenessDate().after(o2.getEffectivenessDate())) {
                    return 1;
                } else {
                    return o1.getId().compareTo(o2.getId());
                }
            }
        });

        for (ThirdPartyPledge pledgeFrom : pledgeList) {
            // Pledges without a third-party pledger are skipped silently; the others are converted
            // with role code "TSZ".
            if (pledgeFrom.getThirdPartyPledger() == null) {
                continue;
            }
            cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.ThirdPartyPledge pledgeTo = rootObjectFactory.createThirdPartyPledge();
            pledgeTo.setContractIdentification(pledgeFrom.getContractIdentification());
            pledgeTo.setThirdParty(partnerConverter.convert(pledgeFrom.getThirdPartyPledger(), "TSZ"));
            cbpa.getOtherPledges().getPledge().add(pledgeTo);
        }
    }

    //----------------- endregion Security asset ----------------------------------

    //----------------- region Partners -------------------------------------------

    /**
     * Converts ColmanPartnerRole to Partner and set them into the template.
     * @param cbpa - result
     * @param partnerRoles - given partner roles
     */
    private void setCollateralProviders(final CorpBondPledgeAgreement cbpa,
            final List<PartnerRole> partnerRoles) {
        // Providers are validated before the container is created, so a failure leaves
        // collateralProviders unset; each valid role is converted with code "PZ".
        validateMandatoryMultipleCollateralProvider(partnerRoles);

        cbpa.setCollateralProviders(rootObjectFactory.createCollateralProviders());
        for (PartnerRole partnerRole : partnerRoles) {
            cbpa.getCollateralProviders().getCollateralProvider().add(partnerConverter.convert(partnerRole, "PZ"));
        }
    }

    /**
     * Converts ColmanPartnerRole to Partner and set them into the template. Validate if the clients are mandatory or not.
     * @param cbpa - result
     * @param partnerRoles - given partner roles
     */
    private void setClients(final CorpBondPledgeAgreement cbpa,
            final List<PartnerRole> partnerRoles) {

        // Clients are written only when validateOptionalClient returns true; otherwise the clients
        // element stays unset rather than empty.
        if (validateOptionalClient(partnerRoles)) {
            cbpa.setClients(rootObjectFactory.createClients());
            for (PartnerRole partnerRole : partnerRoles) {
                cbpa.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
            }
        }
    }

    /**
     * Converts ColmanPartnerRole to Partner and set them into the template. Validate if the codebtor is mandatory or not.
     * @param cbpa - result
     * @param partnerRoles - given partner roles
     */
    private void setCoDebtors(final CorpBondPledgeAgreement cbpa, final List<PartnerRole> partnerRoles) {

        // Co-debtors follow the same rule as clients: the element is set, with role code "CB",
        // only when validateOptionalCoDebtor returns true.
        if (validateOptionalCoDebtor(partnerRoles)) {
            cbpa.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                cbpa.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
            }
        }
    }

    //----------------- endregion Partners ----------------------------------------

    //----------------- region Collateral -----------------------------------------

    private void setPenalty(final CorpBondPledgeAgreement cbpa, final InternalDocument colmanDocument) {
        final cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory pdof = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
        cbpa.setPenalty(pdof.createPenaltyDefinition());
        // If reading the penalty amount throws NumberFormatException, the amount is printed as
        // zero instead of failing the conversion.
        try {
            cbpa.getPenalty().setAmount(colmanDocument.getPrnPenaltyAmount());
        } catch (NumberFormatException e) {
            cbpa.getPenalty().setAmount(BigDecimal.ZERO);
        }
        // A null percent stays null; otherwise the stored value is multiplied by the inherited
        // ONE_HUNDRED before printing.
        cbpa.getPenalty().setPercent(colmanDocument.getPrnPenaltyPercent() == null ? null : colmanDocument.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
        cbpa.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", colmanDocument.getPrnPenaltyCurrency()));
    }

    //----------------- endregion Collateral --------------------------------------

    //----------------- region Signature ------------------------------------------

    private void setSignatures(final CorpBondPledgeAgreement cbpa, final InternalDocument colmanDocument) {
        final PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        // The list of role class and role code pairs tells the signature converter which partner
        // roles get signature blocks.
        final List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

        // Collateral providers, with code "PZ", are the only role added, and only when
        // validateSignatures with false returns true; otherwise an empty key list is passed on.
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>((Class<? extends PartnerRole>) CollateralProvider.class, "PZ"));
        }
        cbpa.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
    }

}
