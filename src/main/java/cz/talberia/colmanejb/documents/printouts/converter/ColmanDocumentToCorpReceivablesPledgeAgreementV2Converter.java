/*
 * Builds a printing-template CorpReceivablesPledgeAgreement object from an InternalDocument and
 * its main collateral. The one-argument convert creates an empty root, and the two-argument
 * convert fills it in a fixed order: partners, signatures, agreement number, direct-sale note,
 * bank address, pledge-agreement data, third-party pledges, secured loans, penalty and bank
 * accounts. The subjectToContractRegister flag is shared across these steps. It starts false, and
 * each converted collateral provider, client, co-debtor or third-party pledger can raise it to
 * true, but nothing lowers it again. Extra data such as third-party pledges and receivable bank
 * accounts is fetched through CollateralAssetManager.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpRecPledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.Account;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.Accounts;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.CorpReceivablesPledgeAgreement;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.ThirdPartyPledges;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpReceivablesPledgeAgreement.class)
public class ColmanDocumentToCorpReceivablesPledgeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpReceivablesPledgeAgreement> {

    /**
     * Creates the root agreement and its nested template elements: accounts, third-party pledges
     * and the provider, client and co-debtor containers.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();

    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory
            = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();

    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory
            = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();

    /**
     * Receives this converter as its constructor argument and turns each PartnerRole into a
     * template Partner; the role code passed with each call is "PZ", "CL", "CB" or "TP".
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    /**
     * Looked up through EJBHelper when the converter is constructed, then reused for the bank
     * account and third-party pledge queries.
     */
    protected final CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);

    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        // Untyped entry point that simply returns the result of the typed convert.
        return convert(colmanDocument);
    }

    @Override
    public CorpReceivablesPledgeAgreement convert(InternalDocument colmanDocument) {
        // The root starts empty; every field is filled by the two-argument overload below.
        CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement = rootObjectFactory.createCorpReceivablesPledgeAgreement();

        convert(colmanDocument, corpReceivablesPledgeAgreement);

        return corpReceivablesPledgeAgreement;
    }

    @Override
    public void convert(InternalDocument colmanDocument,
            CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement) {
        // The main collateral must not be null, because it is dereferenced unconditionally for the
        // pledge-agreement container and the loans.
        Collateral collateral = colmanDocument.getMainCollateral();
        //jinak z generovaneho XML Schema defaultne false
        corpReceivablesPledgeAgreement.setSubjectToContractRegister(false);
        // The array is read by position: index 0 holds collateral providers, 1 clients and 2
        // co-debtors, so this mapping must match what getPartnerRoleLists returns.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        // Partner steps run before setThirdPartyPledges; all of them feed the sticky
        // contract-register flag through checkContractRegister.
        setCollateralProviders(corpReceivablesPledgeAgreement, collateralProviderList);
        setClients(corpReceivablesPledgeAgreement, clientList);
        setCoDebtors(corpReceivablesPledgeAgreement, coDebtorList);

        setSignatures(corpReceivablesPledgeAgreement, colmanDocument);

        corpReceivablesPledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

        corpReceivablesPledgeAgreement.setDirectSaleClarification(colmanDocument.getDirectSaleClarification());

        ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
        corpReceivablesPledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

        // The container returned by getPrnRecPAgContainer must be non-null, because
        // setReceivablePledgeAgreementData reads its fields without a check.
        setReceivablePledgeAgreementData(corpReceivablesPledgeAgreement, collateral.getPrnRecPAgContainer());
        setThirdPartyPledges(colmanDocument, corpReceivablesPledgeAgreement);
        // New item and sum converters are created for each conversion and handed to setLoans.
        ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
        ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpReceivablesPledgeAgreement, collateral);

        setPenalty(corpReceivablesPledgeAgreement, colmanDocument);
        setBankAccounts(colmanDocument, corpReceivablesPledgeAgreement);
    }

    /**
     * Nastaveni bankovnich uctu pohledavkoveho aktiva hlavniho zajisteni do XML
     */
    private void setBankAccounts(InternalDocument colmanDocument,
            CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement) {
        // Reads the asset of the main collateral again from the document instead of reusing the
        // local collateral variable from convert.
        CollateralAsset collateralAsset = colmanDocument.getMainCollateral().getCollateralAsset();
        // Osetreni lazy inicializace
        if (!Hibernate.isInitialized(collateralAsset)) {
            // An uninitialized Hibernate proxy only extends the declared CollateralAsset type, so
            // the instanceof check below would fail for it; loading the entity by id yields the
            // real subclass.
            CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
            collateralAsset = crudManager.find(CollateralAsset.class, collateralAsset.getId());
        }
        // Only receivable assets produce accounts; for any other asset type the accounts list is
        // left untouched.
        if (collateralAsset instanceof ReceivableAsset) {
            List<ReceivableBankAccount> bankAccounts = collateralAssetManager.findBankAccountsForReceivableAsset((ReceivableAsset) collateralAsset);

            // A single Accounts wrapper is added only when bank accounts exist, and every account
            // goes into it; for example, two bank accounts give one Accounts element with two
            // Account children.
            Accounts accounts = null;
            if (CollectionUtils.isNotEmpty(bankAccounts)) {
                accounts = rootObjectFactory.createAccounts();
                corpReceivablesPledgeAgreement.getAccounts().add(accounts);
            }
            for (ReceivableBankAccount bankAccount : bankAccounts) {
                Account account = rootObjectFactory.createAccount();
                account.setBankAccount(bankAccount.getBankAccount());
                account.setBankAccountPrefix(bankAccount.getBankAccountPrefix());
                accounts.getAccount().add(account);
            }
        }
    }

    /**
     * Nastaveni zastav tretich osob do XML
     */
    private void setThirdPartyPledges(InternalDocument colmanDocument,
            CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement) {
        // The wrapper is always built but is attached only at the end, if it received at least one
        // pledge.
        ThirdPartyPledges thirdPartyPledges = rootObjectFactory.createThirdPartyPledges();
        // Pledges come from every collateral of the document, not only the main one, and are
        // merged into one list in iteration order.
        for (Collateral coll : colmanDocument.getCollaterals()) {
            List<ThirdPartyPledge> pledges = collateralAssetManager.findThirdPartyPledges(coll.getCollateralAsset());
            for (ThirdPartyPledge pledge : pledges) {
                cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.ThirdPartyPledge pledgeToAdd = rootObjectFactory.createThirdPartyPledge();
                pledgeToAdd.setEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledge.getEffectivenessDate()));
                pledgeToAdd.setForcedEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledge.getForcedEffectivenessDate()));
                pledgeToAdd.setLimitFixedAmountBCCY(pledge.getLimitFixedAmountBCCY());
                pledgeToAdd.setNote(pledge.getNote());
                // Whenever StringUtils.isEmpty reports the holder as empty, an empty string is
                // written instead of the source value.
                pledgeToAdd.setOtherPledgeHolder(StringUtils.isEmpty(pledge.getOtherPledgeHolder()) ? "" : pledge.getOtherPledgeHolder());
                pledgeToAdd.setRank(pledge.getRank());
                pledgeToAdd.setReducedLimitFixedAmount(pledge.getReducedLimitFixedAmount());
                pledgeToAdd.setReducedlimitFixedAmountBCCY(pledge.getReducedlimitFixedAmountBCCY());
                pledgeToAdd.setValidTo(ConverterUtil.toXMLGregorianCalendar(pledge.getValidTo()));

                pledgeToAdd.setContractIdentification(pledge.getContractIdentification());
                // Unlike the other dates, the signature date uses the day-precision-with-time-zone
                // conversion, and it is set only when present.
                if (pledge.getContractSignatureDate() != null) {
                    pledgeToAdd.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(pledge.getContractSignatureDate()));
                }
                pledgeToAdd.setPledgeRegistryRecordNumber(pledge.getPledgeRegistryRecordNumber());

                pledgeToAdd.setCurrency(pledge.getCurrency());
                pledgeToAdd.setLimitFixedAmount(pledge.getLimitFixedAmount());

                // The pledger is optional; when it is present it is converted with role "TP" and
                // may raise the contract-register flag like any other partner.
                if (pledge.getThirdPartyPledger() != null) {
                    Partner partner = partnerConverter.convert(pledge.getThirdPartyPledger(), "TP");
                    checkContractRegister(partner, corpReceivablesPledgeAgreement);
                    pledgeToAdd.setThirdPartyPledger(partner);
                }

                thirdPartyPledges.getThirdPartyPledge().add(pledgeToAdd);
            }
        }
        // Leaves the element unset instead of attaching an empty wrapper when no collateral had
        // pledges.
        if (CollectionUtils.isNotEmpty(thirdPartyPledges.getThirdPartyPledge())) {
            corpReceivablesPledgeAgreement.setThirdPartyPledges(thirdPartyPledges);
        }
    }

    /**
     * Sticky OR over all converted partners: once the flag is true the partner is ignored.
     * Otherwise the flag takes the organisation's value, and a missing organisation or a null flag
     * counts as false. For example, a provider without an organisation keeps it false, a client
     * whose organisation flag is TRUE sets it true, and a later third-party pledger with FALSE
     * changes nothing.
     */
    private void checkContractRegister(Partner partner,
            CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement) {
        if (!corpReceivablesPledgeAgreement.isSubjectToContractRegister()) {
            Boolean isSubjectToContractRegister = partner.getOrganisation() != null
                    && partner.getOrganisation().isSubjectToContractRegister() != null
                    && partner.getOrganisation().isSubjectToContractRegister();

            corpReceivablesPledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }

    private void setReceivablePledgeAgreementData(
            CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement,
            PrnCorpRecPledgeAgrmContainer prnRecPAgContainer) {
        // The setter is skipped when the count is null, so the target keeps its existing value;
        // the other fields below are copied even when they are null.
        if (prnRecPAgContainer.getNumberOfTradeAgreements() != null) {
            corpReceivablesPledgeAgreement.setNumberOfTradeAgreements(prnRecPAgContainer.getNumberOfTradeAgreements());
        }
        corpReceivablesPledgeAgreement.setInWritting(prnRecPAgContainer.getInWritting());
        corpReceivablesPledgeAgreement.setSubdebtorForeigner(prnRecPAgContainer.getSubdebtorForeigner());
        corpReceivablesPledgeAgreement.setOpenPledge(prnRecPAgContainer.getOpenPledge());
        corpReceivablesPledgeAgreement.setProposalDay(prnRecPAgContainer.getProposalDay());
        corpReceivablesPledgeAgreement.setPledgeRank(prnRecPAgContainer.getPledgeRank());
        // The term code is translated through the CDM codelist "CBCOL_PRReceivablesTerm" instead
        // of being copied raw.
        corpReceivablesPledgeAgreement.setTerm(getCdmMappedValue("CBCOL_PRReceivablesTerm", prnRecPAgContainer.getTerm()));
    }

    private void setCollateralProviders(CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement,
            List<PartnerRole> partnerRoles) {
        // Validation runs before any provider output is built.
        validateMandatoryMultipleCollateralProvider(partnerRoles);

        // A fresh container always replaces any previous one; each role is converted with code
        // "PZ" and added in list order.
        corpReceivablesPledgeAgreement.setCollateralProviders(
                rootObjectFactory.createCollatteralProviders());
        for (PartnerRole partnerRole : partnerRoles) {
            Partner partner = partnerConverter.convert(partnerRole, "PZ");
            checkContractRegister(partner, corpReceivablesPledgeAgreement);
            corpReceivablesPledgeAgreement.getCollateralProviders().getCollateralProvider().add(partner);
        }
    }

    private void setClients(CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement,
            List<PartnerRole> partnerRoles) {
        // Clients are validated as mandatory before conversion, mirroring the provider step but
        // with role code "CL".
        validateMandatoryMultipleClient(partnerRoles);

        corpReceivablesPledgeAgreement.setClients(rootObjectFactory.createClients());
        for (PartnerRole partnerRole : partnerRoles) {
            Partner partner = partnerConverter.convert(partnerRole, "CL");
            checkContractRegister(partner, corpReceivablesPledgeAgreement);
            corpReceivablesPledgeAgreement.getClients().getClient().add(partner);
        }
    }

    private void setCoDebtors(CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement,
            List<PartnerRole> partnerRoles) {
        // Co-debtors are optional: the container is created only when validation returns true, and
        // otherwise no co-debtor element is emitted.
        if (validateOptionalCoDebtor(partnerRoles)) {
            corpReceivablesPledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CB");
                checkContractRegister(partner, corpReceivablesPledgeAgreement);
                corpReceivablesPledgeAgreement.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
            ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
            CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement, Collateral collateral) {
        // Nothing about loans is written, not even the validity dates, unless validateSecuredLoans
        // accepts the collateral.
        if (validateSecuredLoans(collateral, false)) {
            corpReceivablesPledgeAgreement.setLoans(
                    securedLoansObjectFactory.createLoans());

            // Sorting a copy leaves the order of the container's own item collection unchanged.
            List<PrnSecuredLoanItem> itemList = new ArrayList<>(collateral.getPrnSecLoansContainer().getItems());
            // Items are ordered with a MultipleComparator built from the loan-type comparator and
            // the loan-agreement-number comparator.
            Collections.sort(itemList, new MultipleComparator(
                    new SecuredLoanComparatorByLoanType(),
                    new SecuredLoanComparatorByLoanAgreementNumber()));

            for (PrnSecuredLoanItem item : itemList) {
                // A null deleted flag counts as not deleted; only Boolean.TRUE skips the item.
                if (item.isDeleted() != null && item.isDeleted()) {
                    continue;
                }
                corpReceivablesPledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
            }
            // Sums are not sorted; they keep the container's order and are filtered by the same
            // deleted rule as the items.
            for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
                if (sum.isDeleted() != null && sum.isDeleted()) {
                    continue;
                }
                corpReceivablesPledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
            }

            // The first date comes from the loans container, while the date for other future
            // receivables comes from the collateral itself.
            corpReceivablesPledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(
                    collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
            corpReceivablesPledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(
                    collateral.getValidToForOtherFutureRec()));
        }
    }

    private void setPenalty(CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement, InternalDocument document) {
        // The penalty element is always created, even when every penalty value on the document is
        // null.
        corpReceivablesPledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
        // If reading the penalty amount throws NumberFormatException, zero is written instead, so
        // the conversion goes on.
        try {
            corpReceivablesPledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
        } catch (NumberFormatException e) {
            corpReceivablesPledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
        }

        // A null percent stays null; otherwise the stored value is multiplied by the inherited
        // ONE_HUNDRED constant before output.
        corpReceivablesPledgeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null
                : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
        // The currency code is mapped through the CDM codelist "CBCOL_Currency".
        corpReceivablesPledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency",
                document.getPrnPenaltyCurrency()));
    }

    /**
     * Suppresses the unchecked warning from the raw Pair construction. The collateral-provider key
     * "PZ" is added only when validateSignatures accepts the document; otherwise an empty key list
     * is passed, and the template definition and document go to
     * ColmanSignatureToSignatureV2Converter to build the signatures.
     */
    @SuppressWarnings("unchecked")
    private void setSignatures(CorpReceivablesPledgeAgreement corpReceivablesPledgeAgreement,
            InternalDocument colmanDocument) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair(CollateralProvider.class, "PZ"));
        }

        corpReceivablesPledgeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.
                convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
    }

}
