/*
 * Builds the v02_02 CorpGuaranteeAgreement print object from an InternalDocument. It takes the
 * collateral and its partner roles and fills parties, bank address, agreement number, currency,
 * limit, loans and signatures through the v02_02 factories and sub-converters. Two parts are
 * added: an optional penalty block and a subject-to-contract-register flag. convert resets the
 * flag to false, and checkContractRegister then raises it while partners are converted, for each
 * role name that getRelevantPartnerRolesForSubjectToCR returns for the document. The reset must
 * therefore come before the partner setters, and within one conversion this class only ever moves
 * the flag from false to true.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02.CorpGuaranteeAgreement;
import cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpGuaranteeAgreement.class)
public class ColmanDocumentToCorpGuaranteeAgreementV2Converter extends TemplateConverter implements
        InterfaceConverter<InternalDocument, CorpGuaranteeAgreement> {

    /**
     * Factory for the v02_02 root agreement and its provider, client and co-debtor containers.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();
    /**
     * v02_02 secured-loans factory, used only for the Loans container.
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory =
            new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();

    /**
     * Built with this converter as its argument. It yields v02_02 Partner objects, and
     * checkContractRegister reads the organisation from them.
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    /**
     * Untyped entry point that forwards to convert(InternalDocument).
     */
    @Override
    public Object convertDocument (final InternalDocument colmanDocument) {

        return convert (colmanDocument);
    }

    /**
     * Creates an empty agreement from the factory and fills it through the two-argument overload.
     */
    @Override
    public CorpGuaranteeAgreement convert(final InternalDocument colmanDocument) {

        final CorpGuaranteeAgreement corpGuaranteeAgreement = rootObjectFactory.createCorpGuaranteeAgreement();

        convert(colmanDocument, corpGuaranteeAgreement);

        return corpGuaranteeAgreement;
    }

    @Override
    public void convert(final InternalDocument colmanDocument, final CorpGuaranteeAgreement corpGuaranteeAgreement) {

        // Loads collateral of the document
        final Collateral collateral = getDocumentCollateral(colmanDocument);

        // The lists are read by position: index 0 holds collateral providers, 1 clients and 2
        // co-debtors.
        final List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);

        final List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        final List<PartnerRole> clientList = partnerRoleLists[1];
        final List<PartnerRole> coDebtorList = partnerRoleLists[2];

        // Sets the starting value that checkContractRegister reads. This must run before the
        // partner setters, otherwise a true value left on a reused agreement object would make
        // every later check skip.
        corpGuaranteeAgreement.setSubjectToContractRegister(false);

        // The setter order decides which partner is inspected first. Once one partner raises the
        // flag, later partners are not examined.
        setCollateralProviders(corpGuaranteeAgreement, collateralProviderList, colmanDocument);

        setClients(corpGuaranteeAgreement, clientList, colmanDocument);

        setCoDebtors(corpGuaranteeAgreement, coDebtorList, colmanDocument);

        // Converts bank address
        final ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
        corpGuaranteeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

        // Converts agreement number
        corpGuaranteeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

        // Converts currency
        corpGuaranteeAgreement.setCurrency(collateral.getCurrency());

        // Re-read by id through collateralManager, and used here only for the collateral asset's
        // limit amount.
        final Collateral eagerCollateral = collateralManager.findCollateralEagerly(collateral.getId());

        corpGuaranteeAgreement.setLimitFixedAmount(eagerCollateral.getCollateralAsset().getLimitFixedAmount());

        // The penalty block is created if any of the three values is present. For example, amount
        // 5000 with a null percent and a null currency still yields a penalty with only the amount
        // set.
        if (colmanDocument.getPrnPenaltyPercent() != null || colmanDocument.getPrnPenaltyAmount() != null || colmanDocument.getPrnPenaltyCurrency() != null) {
            final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyObjectFactory =
                    new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
            final PenaltyDefinition penaltyDefinition = penaltyObjectFactory.createPenaltyDefinition();
            // The stored percent is multiplied by ONE_HUNDRED before printing. The null check
            // keeps an absent percent null instead of calling multiply on null.
            penaltyDefinition.setPercent(colmanDocument.getPrnPenaltyPercent() != null ? colmanDocument.getPrnPenaltyPercent().multiply(ONE_HUNDRED) : null);
            penaltyDefinition.setAmount(colmanDocument.getPrnPenaltyAmount());
            penaltyDefinition.setCurrency(colmanDocument.getPrnPenaltyCurrency());

            corpGuaranteeAgreement.setPenalty(penaltyDefinition);
        }

        // The v02_02 item and sum converters are created per call and passed into setLoans.
        ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
        ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();

        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpGuaranteeAgreement, collateral);

        // Converts document signatures
        setSignatures(corpGuaranteeAgreement, colmanDocument);
    }

    /**
     * Passes the document's printing template definition and the signature keys to the V2
     * signature converter.
     */
    private void setSignatures(final CorpGuaranteeAgreement corpGuaranteeAgreement,
                               final InternalDocument colmanDocument) {

        final PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        // Stays empty when validateSignatures returns false. Otherwise it gets a single key
        // pairing CollateralProvider with code PZ.
        final List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }

        corpGuaranteeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this,
                colmanDocument,
                printingTemplateDefinition,
                signatureKeys));
    }

    private void setCollateralProviders(final CorpGuaranteeAgreement corpGuaranteeAgreement,
                                        final List<PartnerRole> partnerRoles,
                                        final InternalDocument colmanDocument) {

        // With an empty list, iterator().next() below throws NoSuchElementException unless this
        // check has already stopped the conversion.
        validateMandatorySingleCollateralProvider(partnerRoles);

        corpGuaranteeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());

        // Converted before the check so that checkContractRegister can read the organisation on
        // the resulting Partner. Only the first provider role is used.
        final Partner partner = partnerConverter.convert(partnerRoles.iterator().next(), "PZ");

        // These role-name strings must match the values getRelevantPartnerRolesForSubjectToCR
        // returns. A provider whose role is not listed never affects the flag.
        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
            checkContractRegister(partner, corpGuaranteeAgreement);
        }

        corpGuaranteeAgreement.getCollateralProviders().setCollateralProvider(partner);
    }

    private void setClients(final CorpGuaranteeAgreement corpGuaranteeAgreement, final List<PartnerRole> partnerRoles, final InternalDocument colmanDocument) {

        validateMandatoryMultipleClient(partnerRoles);

        corpGuaranteeAgreement.setClients(rootObjectFactory.createClients());
        for (PartnerRole partnerRole : partnerRoles) {
            final Partner partner = partnerConverter.convert(partnerRole, "CL");

            // The role list is looked up again for each client. For example, client A with
            // organisation flag false leaves the agreement unflagged, and client B with flag true
            // then raises it.
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
                checkContractRegister(partner, corpGuaranteeAgreement);
            }

            corpGuaranteeAgreement.getClients().getClient().add(partner);
        }
    }

    private void setCoDebtors(final CorpGuaranteeAgreement corpGuaranteeAgreement, final List<PartnerRole> partnerRoles, final InternalDocument colmanDocument) {

        // When the optional check fails, no CoDebtors container is created and no co-debtor is
        // ever checked for the flag.
        if (validateOptionalCoDebtor(partnerRoles)) {
            corpGuaranteeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                final Partner partner = partnerConverter.convert(partnerRole, "CB");

                // A co-debtor affects the flag only if the document's relevant roles include
                // coDebtor.
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
                    checkContractRegister(partner, corpGuaranteeAgreement);
                }

                corpGuaranteeAgreement.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    private void setLoans(final ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
                          final ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
                          final CorpGuaranteeAgreement corpGuaranteeAgreement,
                          final Collateral collateral) {
        // Runs before the Loans container is created.
        validateSecuredLoans(collateral, true);

        corpGuaranteeAgreement.setLoans(securedLoansObjectFactory.createLoans());

        // Sorting a copy leaves the collateral's item collection unchanged. The order comes from
        // the loan-type and agreement-number comparators.
        List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
        Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));

        for (PrnSecuredLoanItem item : itemList) {
            // A null deleted flag is treated as not deleted, and only TRUE drops the loan.
            if (item.isDeleted() != null && item.isDeleted()) {
                // loan is deleted
                continue;
            }
            corpGuaranteeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
        }
        // Sums keep the container's order and use the same rule: null is kept and TRUE is skipped.
        for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
            if (sum.isDeleted() != null && sum.isDeleted()) {
                // loan is deleted
                continue;
            }
            corpGuaranteeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
        }
        // The future-receivables date comes from the loans container, while the
        // other-future-receivables date comes from the collateral itself.
        corpGuaranteeAgreement.getLoans().setValidToForFutureReceivables(
                ConverterUtil.toXMLGregorianCalendar(
                        collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
        corpGuaranteeAgreement.getLoans().setValidToForOtherFutureRec(
                ConverterUtil.toXMLGregorianCalendar(
                        collateral.getValidToForOtherFutureRec()));
    }

    /**
     * Raises the agreement flag from this partner's organisation.
     */
    private void checkContractRegister(Partner partner, CorpGuaranteeAgreement corpGuaranteeAgreement) {
        // Once the agreement is flagged, later partners are not inspected, so the first true
        // result stays for the rest of the conversion.
        if (!corpGuaranteeAgreement.isSubjectToContractRegister()) {
            // A partner with no organisation, or with a null organisation flag, counts as false.
            // Only an explicit TRUE sets the agreement flag.
            Boolean isSubjectToContractRegister = partner.getOrganisation() != null &&
                    partner.getOrganisation().isSubjectToContractRegister() != null &&
                    partner.getOrganisation().isSubjectToContractRegister();

            corpGuaranteeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }
}
