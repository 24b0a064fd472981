/*
 * Builds the financial guarantee agreement print model from an internal document. convert(doc)
 * creates an empty root and fills it in place. It resolves the document's collateral, splits its
 * partner roles into collateral providers, clients and co-debtors, and converts each with a role
 * code. It then sets currency, fixed limit, loan, additional costs, project costs and signatures.
 * Lookups, validation and code mapping come from inherited TemplateConverter helpers.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01.FinancialGuaranteeAgreement;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01.Loan;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.Pair;

import java.util.List;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = FinancialGuaranteeAgreement.class)
public class ColmanDocumentToFinancialGuaranteeAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, FinancialGuaranteeAgreement> {

    private ObjectFactory rootObjectFactory = new ObjectFactory();

    /**
     * Built with this converter passed in, so the partner converter is tied to this instance for
     * its whole lifetime.
     */
    private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    @Override
    public FinancialGuaranteeAgreement convert(InternalDocument colmanDocument) {
        // A fresh root is created on each call, so separate conversions never share nodes.
        FinancialGuaranteeAgreement financialGuaranteeAgreement = rootObjectFactory.createFinancialGuaranteeAgreement();
        convert(colmanDocument, financialGuaranteeAgreement);
        return financialGuaranteeAgreement;
    }

    /**
     * Fills an existing agreement in place, so an exception thrown by any later step leaves the
     * target partly filled. The collateral resolved first feeds the partner lookup, the currency
     * and the limit amount.
     */
    @Override
    public void convert(InternalDocument colmanDocument, FinancialGuaranteeAgreement financialGuaranteeAgreement) {

        Collateral collateral = getDocumentCollateral(colmanDocument);

        //partnerRoles for document
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);

        // The array is read by position (0 collateral providers, 1 clients, 2 co-debtors), so this
        // order must match what getPartnerRoleLists returns.
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        // partneri
        setCollateralProviders(financialGuaranteeAgreement, collateralProviderList);
        setClients(financialGuaranteeAgreement, clientList);
        setCoDebtors(financialGuaranteeAgreement, coDebtorList);

        // sekce Agreement
        financialGuaranteeAgreement.setCurrency(collateral.getCurrency());

        // The limit is read from a collateral fetched again by id through findCollateralEagerly,
        // while the currency above comes straight from the first instance without CDM mapping.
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

    /**
     * Only the first role is converted, with code PZ, and later entries are ignored; an empty list
     * reaching next() throws NoSuchElementException.
     */
    private void setCollateralProviders(FinancialGuaranteeAgreement financialGuaranteeAgreement, List<PartnerRole> partnerRoles) {
        validateMandatorySingleCollateralProvider(partnerRoles);
        financialGuaranteeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
        financialGuaranteeAgreement.getCollateralProviders().setCollateralProvider(partnerConverter.convert(partnerRoles.iterator().next(), "PZ"));
    }

    private void setClients(FinancialGuaranteeAgreement financialGuaranteeAgreement, List<PartnerRole> partnerRoles) {
        validateMandatorySingleClient(partnerRoles);
        financialGuaranteeAgreement.setClients(rootObjectFactory.createClients());
        financialGuaranteeAgreement.getClients().setClient(partnerConverter.convert(partnerRoles.iterator().next(), "CL"));
    }

    /**
     * Co-debtors are optional. The element is created only when validateOptionalCoDebtor returns
     * true, and then every role is added in list order with code CB.
     */
    private void setCoDebtors(FinancialGuaranteeAgreement financialGuaranteeAgreement, List<PartnerRole> partnerRoles) {
        if (validateOptionalCoDebtor(partnerRoles)) {
            financialGuaranteeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                financialGuaranteeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
            }
        }
    }

    private void setLoans(FinancialGuaranteeAgreement financialGuaranteeAgreement, InternalDocument document, Collateral collateral) {
        Loan loan = rootObjectFactory.createLoan();
        loan.setAgreementNumber(document.getPrnLoanAgreementNumber());
        loan.setContractDate(ConverterUtil.toXMLGregorianCalendar(document.getPrnSignatureDate()));
        financialGuaranteeAgreement.setLoan(loan);
    }

    /**
     * Types are compared constant-first, so a null type is handled. ALL returns before any element
     * exists, AMOUNT sets amount and mapped currency, and PERC sets the percentage. Any other
     * value, null included, still leaves an empty AdditionalCostSpecification.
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
            // The stored percent is scaled by ONE_HUNDRED; a null percent stays null instead of
            // reaching multiply.
            financialGuaranteeAgreement.getAdditionalCostSpecification().setAdditionalCostPercentage(
                    colmanDocument.getPrnAdditionalCostsPercent() == null ? null :
                            colmanDocument.getPrnAdditionalCostsPercent().multiply(ONE_HUNDRED));
        }
    }

    /**
     * This element is always created, even if the amount or currency is null; only the currency is
     * mapped under the CBCOL_Currency key.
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
        // The collateral provider is the only possible signatory, keyed by
        // CollateralProvider.class and PZ. Without validation an empty key list is passed on.
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }
        financialGuaranteeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument,
                printingTemplateDefinition, signatureKeys));
    }
}
