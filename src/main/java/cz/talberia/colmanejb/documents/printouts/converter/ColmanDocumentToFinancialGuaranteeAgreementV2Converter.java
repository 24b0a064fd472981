/*
 * Builds the financial guarantee agreement print model from an internal document. It resolves the
 * collateral, converts the collateral providers, clients and co-debtors, and then sets currency,
 * fixed limit, loan, cost sections and signatures. Alongside this it keeps a
 * subject-to-contract-register flag on the agreement. The flag starts false and is raised by
 * checkContractRegister when a converted partner has an organisation marked as subject to the
 * register, and that partner's role name is returned by getRelevantPartnerRolesForSubjectToCR for
 * the document. The flag thus ends up as an OR over the relevant partners, which needs the reset
 * in convert to run before any partner setter.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.FinancialGuaranteeAgreement;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.Loan;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.Pair;

import java.util.List;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = FinancialGuaranteeAgreement.class)
public class ColmanDocumentToFinancialGuaranteeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, FinancialGuaranteeAgreement> {

    private ObjectFactory rootObjectFactory = new ObjectFactory();

    /**
     * Produces the Partner objects that checkContractRegister inspects before they are attached to
     * the agreement.
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    @Override
    public FinancialGuaranteeAgreement convert(InternalDocument colmanDocument) {
        FinancialGuaranteeAgreement financialGuaranteeAgreement = rootObjectFactory.createFinancialGuaranteeAgreement();
        convert(colmanDocument, financialGuaranteeAgreement);
        return financialGuaranteeAgreement;
    }

    @Override
    public void convert(InternalDocument colmanDocument, FinancialGuaranteeAgreement financialGuaranteeAgreement) {

        Collateral collateral = getDocumentCollateral(colmanDocument);

        // The flag must be set to false before the partner setters below, because
        // checkContractRegister only writes while the flag is false. Once a partner raises it, no
        // later partner can lower it again.
        financialGuaranteeAgreement.setSubjectToContractRegister(false);

        //partnerRoles for document
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);

        // Positions 0, 1 and 2 are used as collateral providers, clients and co-debtors, so this
        // order must match what getPartnerRoleLists returns.
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        // partneri
        setCollateralProviders(financialGuaranteeAgreement, collateralProviderList, colmanDocument);
        setClients(financialGuaranteeAgreement, clientList, colmanDocument);
        setCoDebtors(financialGuaranteeAgreement, coDebtorList, colmanDocument);

        // sekce Agreement
        financialGuaranteeAgreement.setCurrency(collateral.getCurrency());

        // The fixed limit comes from a collateral fetched again by id, while the currency above is
        // taken unmapped from the first instance.
        Collateral eagerCollateral = collateralManager.findCollateralEagerly(collateral.getId());
        financialGuaranteeAgreement.setLimitFixedAmount(eagerCollateral.getCollateralAsset().getLimitFixedAmount());

        // loans
        setLoans(financialGuaranteeAgreement, colmanDocument, collateral);

        // additional cost specifications
        setAdditionalCostSpecifications(financialGuaranteeAgreement, colmanDocument);

        // project estimation specifications
        setProjectEstimationSpecification(financialGuaranteeAgreement,colmanDocument);

        //signatures
        setSignatures(financialGuaranteeAgreement, colmanDocument);

    }

    private void setCollateralProviders(FinancialGuaranteeAgreement financialGuaranteeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        validateMandatorySingleCollateralProvider(partnerRoles);
        financialGuaranteeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
        Partner partner = partnerConverter.convert(partnerRoles.iterator().next(), "PZ");
        // The collateral provider counts toward the flag only when the relevant-role collection
        // contains "collateralProvider". Either way the partner is attached after the check, and
        // only the first role is converted.
        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider"))
            checkContractRegister(partner, financialGuaranteeAgreement);
        financialGuaranteeAgreement.getCollateralProviders().setCollateralProvider(partner);
    }

    private void setClients(FinancialGuaranteeAgreement financialGuaranteeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        validateMandatorySingleClient(partnerRoles);
        financialGuaranteeAgreement.setClients(rootObjectFactory.createClients());
        Partner partner = partnerConverter.convert(partnerRoles.iterator().next(), "CL");
        // Same rule for the single client, gated on the role name "client".
        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client"))
            checkContractRegister(partner, financialGuaranteeAgreement);
        financialGuaranteeAgreement.getClients().setClient(partner);
    }

    /**
     * The co-debtor element is created only when validateOptionalCoDebtor returns true. Each
     * co-debtor is converted with code CB and may raise the flag when "coDebtor" is relevant. The
     * relevant-role collection is fetched again for every co-debtor.
     */
    private void setCoDebtors(FinancialGuaranteeAgreement financialGuaranteeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        if (validateOptionalCoDebtor(partnerRoles)) {
            financialGuaranteeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CB");
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor"))
                    checkContractRegister(partner, financialGuaranteeAgreement);
                financialGuaranteeAgreement.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    private void setLoans(FinancialGuaranteeAgreement financialGuaranteeAgreement, InternalDocument document, Collateral collateral) {
        Loan loan = rootObjectFactory.createLoan();
        loan.setAgreementNumber(document.getPrnLoanAgreementNumber());
        // The contract date is the document's signature date, converted by ConverterUtil.
        loan.setContractDate(ConverterUtil.toXMLGregorianCalendar(document.getPrnSignatureDate()));
        financialGuaranteeAgreement.setLoan(loan);
    }

    /**
     * Compared constant-first, so a null type is handled. ALL creates nothing, AMOUNT sets amount
     * and mapped currency, and PERC sets the percentage. Any other value, null included, leaves an
     * empty AdditionalCostSpecification.
     */
    private void setAdditionalCostSpecifications(FinancialGuaranteeAgreement financialGuaranteeAgreement, InternalDocument colmanDocument) {
        String additionalCostsType = colmanDocument.getPrnAdditionalCostsType();
        if ("ALL".equals(additionalCostsType)) {
            return;
        }
        financialGuaranteeAgreement.setAdditionalCostSpecification(rootObjectFactory.createAdditionalCostSpecification());
        if ("AMOUNT".equals(additionalCostsType)) {
            financialGuaranteeAgreement.getAdditionalCostSpecification().setAdditionalCostAmount(colmanDocument.getPrnAdditionalCostsAmount());
            financialGuaranteeAgreement.getAdditionalCostSpecification().setAdditionalCostCurrency(getCdmMappedValue(
                    "CBCOL_Currency",
                    colmanDocument.getPrnAdditionalCostsCurrency()));

        } else if ("PERC".equals(additionalCostsType)) {
            // A null percent stays null; otherwise it is scaled by ONE_HUNDRED.
            financialGuaranteeAgreement.getAdditionalCostSpecification().setAdditionalCostPercentage(
                    colmanDocument.getPrnAdditionalCostsPercent() == null ? null :
                            colmanDocument.getPrnAdditionalCostsPercent().multiply(ONE_HUNDRED));
        }
    }

    /**
     * Always created; only the currency goes through getCdmMappedValue with the CBCOL_Currency
     * key.
     */
    private void setProjectEstimationSpecification(FinancialGuaranteeAgreement financialGuaranteeAgreement, InternalDocument colmanDocument) {
        financialGuaranteeAgreement.setProjectEstimationSpecification(rootObjectFactory.createProjectCosts());
        financialGuaranteeAgreement.getProjectEstimationSpecification().setProjectCostsAmount(colmanDocument.getPrnProjectCostsAmount());
        financialGuaranteeAgreement.getProjectEstimationSpecification().setProjectCostsCurrency(getCdmMappedValue(
                "CBCOL_Currency",
                colmanDocument.getPrnProjectCostsCurrency()));
    }

    private void setSignatures(FinancialGuaranteeAgreement financialGuaranteeAgreement, InternalDocument colmanDocument){
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        // Only the collateral provider (PZ) can sign, and only when validateSignatures(document,
        // false) is true. Otherwise an empty key list is passed on.
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }
        financialGuaranteeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument,
                printingTemplateDefinition, signatureKeys));
    }

    /**
     * This only sets the flag while it is still false, so it never clears a flag that an earlier
     * partner raised. For example, a client whose organisation flag is null leaves it false, a
     * co-debtor marked true raises it, and a later co-debtor marked false changes nothing.
     */
    private void checkContractRegister(Partner partner, FinancialGuaranteeAgreement financialGuaranteeAgreement) {
        if(!financialGuaranteeAgreement.isSubjectToContractRegister()){
            // The checks short-circuit, so a missing organisation or a null organisation flag
            // counts as false instead of failing on unboxing.
            Boolean isSubjectToContractRegister = partner.getOrganisation() != null && partner.getOrganisation().isSubjectToContractRegister() != null &&
                    partner.getOrganisation().isSubjectToContractRegister();
            financialGuaranteeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }
}
