/*
 * Builds the printing-template model of a corporate account pledge agreement from an internal
 * document and its collateral. The three-argument convert fills a root object that the
 * one-argument overload creates, in this order: partners, bank address, agreement number,
 * registration flag, secured loans, penalty, pledged accounts, then signatures. The
 * subjectToContractRegister flag is reset to false and afterwards written only by
 * checkContractRegister while it is still false, so the partner setters share it as a one-way
 * switch. Collateral lookup, partner lists, validations and code-table mapping come from the
 * inherited TemplateConverter helpers.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.BankAccount;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.BankAccounts;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.CorpAccountPledgeAgreement;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The annotation declares InternalDocument as the source type and CorpAccountPledgeAgreement as
 * the destination type that this converter handles.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpAccountPledgeAgreement.class)
public class ColmanDocumentToCorpAccountPledgeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpAccountPledgeAgreement> {
    /**
     * Creates the root agreement and its nested containers (providers, clients, co-debtors, bank
     * accounts); the two factories below create the penalty and loans objects.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();

    /**
     * Built once per converter instance and given this converter; it is reused for every partner
     * role, with a different role code per list.
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    /**
     * Untyped entry point that only delegates to the typed convert.
     */
    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    @Override
    public CorpAccountPledgeAgreement convert(InternalDocument colmanDocument) {
        // The empty root is filled in place by the overload below, so both entry points produce
        // the same content.
        CorpAccountPledgeAgreement corpAccountPledgeAgreement = rootObjectFactory.createCorpAccountPledgeAgreement();
        convert(colmanDocument, corpAccountPledgeAgreement);
        return corpAccountPledgeAgreement;
    }

    @Override
    public void convert(InternalDocument colmanDocument, CorpAccountPledgeAgreement corpAccountPledgeAgreement) {
        // This single collateral supplies the partner lists, the external-registration flag and
        // the loans, whereas setAccounts walks every collateral of the document.
        Collateral collateral = getDocumentCollateral(colmanDocument);
        // Must be reset before the partner setters run, because checkContractRegister only writes
        // the flag while it is still false.
        corpAccountPledgeAgreement.setSubjectToContractRegister(false);
        // The array is read by position: index 0 holds collateral providers, 1 clients, 2
        // co-debtors.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        setCollateralProviders(corpAccountPledgeAgreement, collateralProviderList, colmanDocument);
        setClients(corpAccountPledgeAgreement, clientList, colmanDocument);
        setCoDebtors(corpAccountPledgeAgreement, coDebtorList, colmanDocument);

        ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
        corpAccountPledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));
        corpAccountPledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

        // A null Boolean counts as false, so unboxing never throws here; the same applies to
        // negativePledge below.
        corpAccountPledgeAgreement.setExtRegistrNeeded(collateral.getExtRegistrNeeded() != null && collateral.getExtRegistrNeeded());

        ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
        ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpAccountPledgeAgreement, collateral);

        setPenalty(corpAccountPledgeAgreement, colmanDocument);

        corpAccountPledgeAgreement.setNegativePledge(colmanDocument.getNegativePledge() != null && colmanDocument.getNegativePledge());
        corpAccountPledgeAgreement.setPrnAccountPledgeType(colmanDocument.getPrnAccountPledgeType());
        setAccounts(corpAccountPledgeAgreement, colmanDocument);
        setSignatures(corpAccountPledgeAgreement, colmanDocument);
    }

    /**
     * Collects pledged accounts from all collaterals in iteration order; the Accounts container is
     * created lazily, so a document without deposit accounts or receivable bank accounts leaves
     * accounts null. Example: one deposit plus a receivable with two accounts gives three entries,
     * the deposit first.
     */
    private void setAccounts(CorpAccountPledgeAgreement corpAccountPledgeAgreement, InternalDocument colmanDocument) {
        for (Collateral collateral : colmanDocument.getCollaterals()) {
            // The asset is resolved through its BusinessEntityHolder to the concrete
            // implementation so the instanceof checks below see the real asset type; other asset
            // types are skipped.
            CollateralAsset collateralAsset = getImplementation((BusinessEntityHolder) collateral.getCollateralAsset());
            if (collateralAsset instanceof DepositAsset) {
                DepositAsset depositAsset = (DepositAsset) collateralAsset;
                if (corpAccountPledgeAgreement.getAccounts() == null) {
                    BankAccounts bankAccounts = rootObjectFactory.createBankAccounts();
                    corpAccountPledgeAgreement.setAccounts(bankAccounts);
                }
                BankAccount bankAccount = rootObjectFactory.createBankAccount();
                // The entry is added to the list before its fields are set; this works because the
                // list holds the same object the setters below fill.
                corpAccountPledgeAgreement.getAccounts().getAccount().add(bankAccount);
                bankAccount.setBankAccount(depositAsset.getBankAccount());
                bankAccount.setBankAccountPrefix(depositAsset.getBankAccountPrefix());
            } else if (collateralAsset instanceof ReceivableAsset) {
                ReceivableAsset receivableAsset = (ReceivableAsset) collateralAsset;
                // A receivable with no bank accounts neither adds entries nor creates the
                // container.
                if (receivableAsset.getBankAccounts().size() > 0) {
                    if (corpAccountPledgeAgreement.getAccounts() == null) {
                        BankAccounts bankAccounts = rootObjectFactory.createBankAccounts();
                        corpAccountPledgeAgreement.setAccounts(bankAccounts);
                    }
                    for (ReceivableBankAccount receivableBankAccount : receivableAsset.getBankAccounts()) {
                        BankAccount bankAccount = rootObjectFactory.createBankAccount();
                        corpAccountPledgeAgreement.getAccounts().getAccount().add(bankAccount);
                        bankAccount.setBankAccount(receivableBankAccount.getBankAccount());
                        bankAccount.setBankAccountPrefix(receivableBankAccount.getBankAccountPrefix());
                    }
                }
            }
        }
    }

    /**
     * Validation runs first; once it passes, the container is created even for an empty list.
     */
    private void setCollateralProviders(CorpAccountPledgeAgreement corpAccountPledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        validateMandatoryMultipleCollateralProvider(partnerRoles);
        corpAccountPledgeAgreement.setCollateralProviders(rootObjectFactory.createCollatteralProviders());
        for (PartnerRole partnerRole : partnerRoles) {
            // "PZ" is the role code for collateral providers; the same code keys the provider
            // signatures in setSignatures.
            Partner partner = partnerConverter.convert(partnerRole, "PZ");
            // The relevant-roles lookup is repeated for each partner; only roles it lists may
            // switch the contract-register flag.
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider"))
                checkContractRegister(partner, corpAccountPledgeAgreement);
            corpAccountPledgeAgreement.getCollateralProviders().getCollateralProvider().add(partner);
        }
    }

    private void setClients(CorpAccountPledgeAgreement corpAccountPledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        validateMandatoryMultipleClient(partnerRoles);
        corpAccountPledgeAgreement.setClients(rootObjectFactory.createClients());
        for (PartnerRole partnerRole : partnerRoles) {
            Partner partner = partnerConverter.convert(partnerRole, "CL");
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client"))
                checkContractRegister(partner, corpAccountPledgeAgreement);
            corpAccountPledgeAgreement.getClients().getClient().add(partner);
        }
    }

    /**
     * Co-debtors are optional: the container is created only when validateOptionalCoDebtor returns
     * true, otherwise coDebtors stays unset.
     */
    private void setCoDebtors(CorpAccountPledgeAgreement corpAccountPledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        if (validateOptionalCoDebtor(partnerRoles)) {
            corpAccountPledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CB");
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor"))
                    checkContractRegister(partner, corpAccountPledgeAgreement);
                corpAccountPledgeAgreement.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter, CorpAccountPledgeAgreement corpAccountPledgeAgreement, Collateral collateral) {
        validateSecuredLoans(collateral, true);
        corpAccountPledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());
        // Sorting a copy leaves the order of the collateral's own item list untouched.
        List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
        // Orders by loan type, and by loan agreement number only among items with the same type.
        Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
        for (PrnSecuredLoanItem item : itemList) {
            // A null deleted flag counts as not deleted, so such items are printed.
            if (item.isDeleted() != null && item.isDeleted()) {
                continue;
            }
            corpAccountPledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
        }
        // Unlike the items, the sums are not sorted and keep the container's order.
        for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
            if (sum.isDeleted() != null && sum.isDeleted()) {
                continue;
            }
            corpAccountPledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
        }
        // The first validity date comes from the loans container, the second from the collateral
        // itself.
        corpAccountPledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
        corpAccountPledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
    }

    private void setPenalty(CorpAccountPledgeAgreement corpAccountPledgeAgreement, InternalDocument document) {
        corpAccountPledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
        // If reading the penalty amount throws NumberFormatException, the amount becomes zero
        // instead of failing the whole conversion.
        try {
            corpAccountPledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
        } catch (NumberFormatException e) {
            corpAccountPledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
        }
        // A null percent stays null; otherwise the stored value is scaled by the inherited
        // ONE_HUNDRED constant.
        corpAccountPledgeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
        // The currency is translated through the "CBCOL_Currency" code table.
        corpAccountPledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
    }

    private void setSignatures(CorpAccountPledgeAgreement corpAccountPledgeAgreement, InternalDocument colmanDocument) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        // When signatures are hidden, nothing is set on the agreement and the document's
        // signatures are reset instead.
        if (showSignatures(colmanDocument)) {
            // Only collateral-provider signatures ("PZ") are requested; if validation fails the
            // key list stays empty, yet convertSignatures is still called with it.
            if (validateSignatures(colmanDocument, false)) {
                signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
            }
            corpAccountPledgeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
        } else {
            ColmanSignatureToSignatureConverter.resetSignatures(colmanDocument);
        }
    }

    /**
     * Signatures are hidden only when the template opts into negative-pledge signatures and the
     * first collateral requires external registration. Example: template flag true and
     * extRegistrNeeded true gives false; extRegistrNeeded null or false gives true.
     */
    private boolean showSignatures(InternalDocument colmanDocument) {

        if (getUseNegativePledgeSignatures(colmanDocument)) {
            // Only the first collateral returned by the iterator is consulted; with no collaterals
            // next() would throw NoSuchElementException.
            Collateral collateral = colmanDocument.getCollaterals().iterator().next();
            return collateral.getExtRegistrNeeded() == null || !collateral.getExtRegistrNeeded();
        }
        return true;
    }

    /**
     * A missing template definition or a null flag on it both mean false.
     */
    private boolean getUseNegativePledgeSignatures(InternalDocument colmanDocument) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        if (printingTemplateDefinition != null && printingTemplateDefinition.getUseNegativePledgeSignatures() != null) {
            return printingTemplateDefinition.getUseNegativePledgeSignatures();
        }

        return false;

    }

    /**
     * Once the flag is true it is never cleared. Example: a first provider without an organisation
     * leaves it false, a second whose organisation flag is true sets it true, and a later client
     * with false is not evaluated at all.
     */
    private void checkContractRegister(Partner partner, CorpAccountPledgeAgreement corpAccountPledgeAgreement) {
        if (!corpAccountPledgeAgreement.isSubjectToContractRegister()) {
            // A missing organisation or a null organisation flag yields false rather than an
            // exception.
            Boolean isSubjectToContractRegister = partner.getOrganisation() != null && partner.getOrganisation().isSubjectToContractRegister() != null && partner.getOrganisation().isSubjectToContractRegister();
            corpAccountPledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }

}
