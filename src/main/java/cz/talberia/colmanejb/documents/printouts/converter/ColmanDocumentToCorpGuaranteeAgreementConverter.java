/*
 * Builds a CorpGuaranteeAgreement print object from an InternalDocument by taking the document's
 * collateral and its partner roles, then filling in collateral providers, clients, co-debtors,
 * bank address, agreement number, currency, limit amount, secured loans and signatures. The
 * single-argument convert creates an empty root object from the factory and passes it to the
 * two-argument convert, which does all the filling; convertDocument only forwards to it. The
 * collateral, the partner role lists, the validate* checks and collateralManager come from
 * TemplateConverter. Each set* helper calls its check first, then creates its container element
 * and adds converted entries to it.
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
import cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_01.CorpGuaranteeAgreement;
import cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_01.ObjectFactory;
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
public class ColmanDocumentToCorpGuaranteeAgreementConverter extends TemplateConverter implements
        InterfaceConverter<InternalDocument, CorpGuaranteeAgreement> {

    /**
     * Factory for the root agreement and for its collateral-provider, client and co-debtor
     * containers.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();
    /**
     * Factory from the secured-loans package, used only to create the Loans container.
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory =
            new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();

    /**
     * Built with this converter as its argument and shared by all three partner setters, each of
     * which passes its own role code.
     */
    private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

    /**
     * Untyped entry point that returns the same object as convert(InternalDocument).
     */
    @Override
    public Object convertDocument (final InternalDocument colmanDocument) {

        return convert (colmanDocument);
    }

    /**
     * Creates an empty agreement and fills it in place, so the two-argument overload can also fill
     * an agreement the caller already holds.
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

        // The three lists are read by position: index 0 holds collateral providers, 1 clients and
        // 2 co-debtors. Swapping the indices would print partners under the wrong role code.
        final List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);

        final List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        final List<PartnerRole> clientList = partnerRoleLists[1];
        final List<PartnerRole> coDebtorList = partnerRoleLists[2];

        setCollateralProviders(corpGuaranteeAgreement, collateralProviderList);

        setClients(corpGuaranteeAgreement, clientList);

        setCoDebtors(corpGuaranteeAgreement, coDebtorList);

        // Converts bank address
        final ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
        corpGuaranteeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

        // Converts agreement number
        corpGuaranteeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

        // Converts currency
        corpGuaranteeAgreement.setCurrency(collateral.getCurrency());

        // The collateral is read again by id through collateralManager, and only the collateral
        // asset's limit comes from this copy. Currency and loans still come from the collateral
        // loaded above.
        final Collateral eagerCollateral = collateralManager.findCollateralEagerly(collateral.getId());

        corpGuaranteeAgreement.setLimitFixedAmount(eagerCollateral.getCollateralAsset().getLimitFixedAmount());

        ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
        ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();

        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpGuaranteeAgreement, collateral);

        // Converts document signatures
        setSignatures(corpGuaranteeAgreement, colmanDocument);
    }

    private void setCollateralProviders(final CorpGuaranteeAgreement corpGuaranteeAgreement, final List<PartnerRole> partnerRoles) {

        // Only the first role in the list is converted, under code PZ. With an empty list,
        // iterator().next() throws NoSuchElementException unless this check has already stopped
        // the conversion.
        validateMandatorySingleCollateralProvider(partnerRoles);

        corpGuaranteeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
        corpGuaranteeAgreement.getCollateralProviders().setCollateralProvider(partnerConverter.convert(partnerRoles.iterator().next(), "PZ"));
    }

    private void setClients(final CorpGuaranteeAgreement corpGuaranteeAgreement, final List<PartnerRole> partnerRoles) {

        validateMandatoryMultipleClient(partnerRoles);

        corpGuaranteeAgreement.setClients(rootObjectFactory.createClients());
        // Every client role becomes its own entry under code CL, in list order.
        for (PartnerRole partnerRole : partnerRoles) {
            corpGuaranteeAgreement.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
        }
    }

    private void setCoDebtors(final CorpGuaranteeAgreement corpGuaranteeAgreement, final List<PartnerRole> partnerRoles) {

        // Co-debtors are optional. When the check returns false, the CoDebtors container is never
        // created and the agreement keeps whatever it held before.
        if (validateOptionalCoDebtor(partnerRoles)) {
            corpGuaranteeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                corpGuaranteeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
            }
        }
    }

    private void setLoans(final ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter,
                          final ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter,
                          final CorpGuaranteeAgreement corpGuaranteeAgreement,
                          final Collateral collateral) {
        // The check runs before the Loans container is created, so the container is set only after
        // this call returns.
        validateSecuredLoans(collateral, true);

        corpGuaranteeAgreement.setLoans(securedLoansObjectFactory.createLoans());

        // Sorts a copy, so the collateral's own item collection keeps its order. The copy is
        // sorted by a MultipleComparator built from the loan-type and agreement-number
        // comparators.
        List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
        Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));

        for (PrnSecuredLoanItem item : itemList) {
            // isDeleted() is a Boolean. A null value counts as not deleted, so such an item is
            // printed, and only TRUE skips the item.
            if (item.isDeleted() != null && item.isDeleted()) {
                // loan is deleted
                continue;
            }
            corpGuaranteeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
        }
        // Sums are not sorted and follow the container's order. The same deleted rule applies as
        // for items.
        for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
            if (sum.isDeleted() != null && sum.isDeleted()) {
                // loan is deleted
                continue;
            }
            corpGuaranteeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
        }
        // Both validity dates are converted to XML calendars. The first date comes from the loans
        // container and the second directly from the collateral.
        corpGuaranteeAgreement.getLoans().setValidToForFutureReceivables(
                ConverterUtil.toXMLGregorianCalendar(
                        collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
        corpGuaranteeAgreement.getLoans().setValidToForOtherFutureRec(
                ConverterUtil.toXMLGregorianCalendar(
                        collateral.getValidToForOtherFutureRec()));
    }

    private void setSignatures(final CorpGuaranteeAgreement corpGuaranteeAgreement,
                               final InternalDocument colmanDocument) {

        final PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        // Starts empty. When validateSignatures returns false, the signature converter receives an
        // empty key list.
        final List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        if (validateSignatures(colmanDocument, false)) {
            // Adds one key that pairs the CollateralProvider role class with code PZ, the same
            // code used for the provider partner above.
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }

        corpGuaranteeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this,
                colmanDocument,
                printingTemplateDefinition,
                signatureKeys));
    }
}
