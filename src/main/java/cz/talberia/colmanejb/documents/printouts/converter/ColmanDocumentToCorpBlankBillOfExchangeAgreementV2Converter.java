/*
 * Builds the printable corporate blank bill-of-exchange agreement from an internal collateral
 * document, filling in its parties, bill collaterals, loans, penalty, current contract and
 * signatures. Both public convert entry points create the root object and hand it to the
 * two-argument convert. That method resolves the document's collateral and partner role lists
 * through inherited helpers and then calls the private setters in a fixed order. The party setters
 * share one partner converter and may each switch on the agreement's subject-to-contract-register
 * flag, which starts false and, once true, stays true for the rest of the run.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.CorpBlankBillOfExchangeAgreement;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.ObjectFactory;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.BoeAvalComparatorBySeqOfAval;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The annotation pairs InternalDocument as source with CorpBlankBillOfExchangeAgreement as
 * destination for this converter.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpBlankBillOfExchangeAgreement.class)
public class ColmanDocumentToCorpBlankBillOfExchangeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpBlankBillOfExchangeAgreement> {

    private ObjectFactory rootObjectFactory = new ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
    /**
     * Built with this converter as its argument; every party setter uses this one instance, and so
     * does the bill-collateral converter created in convert.
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    /**
     * Untyped entry point that returns the same object as the typed convert.
     */
    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    @Override
    public CorpBlankBillOfExchangeAgreement convert(InternalDocument colmanDocument) {
        CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement = rootObjectFactory.createCorpBlankBillOfExchangeAgreement();
        convert(colmanDocument, corpBlankBillOfExchangeAgreement);
        return corpBlankBillOfExchangeAgreement;
    }

    /**
     * Fills a target that may already exist. The setters run in a fixed order, so the
     * contract-register flag reflects providers, avalists, clients and co-debtors in that order.
     */
    @Override
    public void convert(InternalDocument colmanDocument, CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement) {

        // The providers container is created only when missing, so a target passed in already
        // filled keeps its own. setCollateralProviders writes into this container without creating
        // it.
        if (corpBlankBillOfExchangeAgreement.getCollateralProviders() == null) {
            corpBlankBillOfExchangeAgreement.setCollateralProviders(rootObjectFactory.createCollatteralProviders());
        }
        // Reset before any party is checked, because checkContractRegister can only raise this
        // flag and never lowers it.
        corpBlankBillOfExchangeAgreement.setSubjectToContractRegister(false);

        Collateral collateral = getDocumentCollateral(colmanDocument);
        // Index 0 holds collateral providers, 1 clients and 2 co-debtors.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        corpBlankBillOfExchangeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());
        corpBlankBillOfExchangeAgreement.setEvidenceNumber(colmanDocument.getEvidenceNumber());

        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
        // Only for these two template ids are the DUID and document number copied from the first
        // allowed bill-of-exchange document. If the manager returns no document, next() throws
        // NoSuchElementException.
        if (Arrays.asList("CMSE0103", "CMSE0104").contains((printingTemplateDefinition.getPrintingTemplateDefinitionId()))) {
            Document boe = EJBHelper.getInstance().getEjb(CSDocumentManager.class).getAllowedBOEDocumentsForProtocolDocument(colmanDocument).iterator().next();
            // When the bill has no DUID, its CS document number fills both fields.
            String boeDuid = boe.getDuid() == null?boe.getCsDocumentNumber():boe.getDuid();
            corpBlankBillOfExchangeAgreement.setDuid(boeDuid);
            corpBlankBillOfExchangeAgreement.setCsDocumentNumber(boeDuid);
        }

        setCollateralProviders(corpBlankBillOfExchangeAgreement, collateralProviderList, colmanDocument);

        // Shares the partner converter so that bill collaterals convert avalists the same way as
        // setAvals.
        ColmanBoeAvalToBoeCollateralV2Converter colmanBoeAvalToBoeCollateralConverter = new ColmanBoeAvalToBoeCollateralV2Converter(partnerConverter);

        setAvals(corpBlankBillOfExchangeAgreement, collateral, colmanDocument);

        setBoeCollaterals(corpBlankBillOfExchangeAgreement, collateral, colmanBoeAvalToBoeCollateralConverter);

        setClients(corpBlankBillOfExchangeAgreement, clientList, colmanDocument);

        // Co-debtors are read from the main collateral's printed-loan container, and both levels
        // are null-checked; when either is null the co-debtors element is left unset.
        if (colmanDocument.getMainCollateral() != null && colmanDocument.getMainCollateral().getPrnSecLoansContainer() != null) {
            setCoDebtors(corpBlankBillOfExchangeAgreement, colmanDocument.getMainCollateral().getPrnSecLoansContainer().getCodebtors(), colmanDocument);
        }

        ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
        corpBlankBillOfExchangeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));
        // The bank address and agreement number come from inherited helpers and the document
        // alone.
        corpBlankBillOfExchangeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

        setCurrentContract(corpBlankBillOfExchangeAgreement, colmanDocument);

        ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
        ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();

        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpBlankBillOfExchangeAgreement, collateral);

        // The penalty is written on every run, even when the document has no penalty values.
        setPenalty(corpBlankBillOfExchangeAgreement, colmanDocument);

        setSignatures(corpBlankBillOfExchangeAgreement, colmanDocument);

    }

    /**
     * validateMandatorySingleCollateralProvider runs first. Only the first role in the list is
     * then converted, with role code PZ.
     */
    private void setCollateralProviders(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
        validateMandatorySingleCollateralProvider(partnerRoles);
        Partner partner = partnerConverter.convert(partnerRoles.iterator().next(), "PZ");
        // The contract-register check applies only when the template's relevant roles include
        // collateralProvider; the same pattern repeats for client, coDebtor and aval below.
        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
            checkContractRegister(partner, corpBlankBillOfExchangeAgreement);
        }
        corpBlankBillOfExchangeAgreement.getCollateralProviders().setCollateralProvider(partner);

    }

    private void setClients(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {

        // The clients element is created only when validateOptionalClient returns true. Clients
        // keep the order of the incoming list.
        if (validateOptionalClient(partnerRoles)) {

            corpBlankBillOfExchangeAgreement.setClients(rootObjectFactory.createClients());
            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CL");
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
                    checkContractRegister(partner, corpBlankBillOfExchangeAgreement);
                }
                corpBlankBillOfExchangeAgreement.getClients().getClient().add(partner);
            }

        }
    }


    private void setCoDebtors(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Set<PartnerLoanRole> partnerRoles, InternalDocument colmanDocument) {

        if (validateOptionalCoDebtor(partnerRoles)) {
            // The set is copied into a list so it can be sorted by ord in ascending order. A null
            // ord throws NullPointerException inside compareTo.
            List<PartnerLoanRole> codebtors = new ArrayList<PartnerLoanRole>(partnerRoles);
            Collections.sort(codebtors, new Comparator<PartnerLoanRole>() {
                @Override
                public int compare(PartnerLoanRole o1, PartnerLoanRole o2) {
                    return o1.getOrd().compareTo(o2.getOrd());
                }
            });
            // A new co-debtors container replaces any existing one before partners are added with
            // code CB.
            corpBlankBillOfExchangeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : codebtors) {
                Partner partner = partnerConverter.convert(partnerRole, "CB");
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
                    checkContractRegister(partner, corpBlankBillOfExchangeAgreement);
                }
                corpBlankBillOfExchangeAgreement.getCoDebtors().getCoDebtor().add(partner);
            }

        }

    }

    /**
     * The asset is resolved through getImplementation before the type check. A non-bill asset or a
     * bill with no avals leaves the avalists element unset.
     */
    private void setAvals(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Collateral collateral, InternalDocument colmanDocument) {
        CollateralAsset collateralAsset = getImplementation(collateral.getCollateralAsset());
        if (!(collateralAsset instanceof BillOfExchangeAsset)) {
            return;
        }
        BillOfExchangeAsset boeAsset = (BillOfExchangeAsset) collateralAsset;
        if (boeAsset.getAvals().size() == 0) {
            return;
        }

        corpBlankBillOfExchangeAgreement.setAvalists(rootObjectFactory.createAvalists());
        List<BoeAval> boeAvalList = new ArrayList<BoeAval>(boeAsset.getAvals());
        // Sorted with the same comparator as setBoeCollaterals, so the avalist at a given position
        // and the bill collateral at that position come from the same aval.
        Collections.sort(boeAvalList, new BoeAvalComparatorBySeqOfAval());
        for (BoeAval aval : boeAvalList) {
            Partner partner = partnerConverter.convert(aval, "AV");
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("aval")) {
                checkContractRegister(partner, corpBlankBillOfExchangeAgreement);
            }
            corpBlankBillOfExchangeAgreement.getAvalists().getAval().add(partner);
        }

    }

    /**
     * Adds one bill collateral per aval, skipping on the same conditions as setAvals, so the two
     * sections are either both present or both absent.
     */
    private void setBoeCollaterals(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Collateral collateral, ColmanBoeAvalToBoeCollateralV2Converter colmanBoeAvalToBoeCollateralConverter) {
        CollateralAsset collateralAsset = getImplementation(collateral.getCollateralAsset());
        if (!(collateralAsset instanceof BillOfExchangeAsset)) {
            return;
        }
        BillOfExchangeAsset boeAsset = (BillOfExchangeAsset) collateralAsset;
        if (boeAsset.getAvals().size() == 0) {
            return;
        }
        corpBlankBillOfExchangeAgreement.setBoeCollaterals(rootObjectFactory.createBoeCollaterals());
        List<BoeAval> boeAvalList = new ArrayList<BoeAval>(boeAsset.getAvals());
        Collections.sort(boeAvalList, new BoeAvalComparatorBySeqOfAval());
        for (BoeAval aval : boeAvalList) {
            corpBlankBillOfExchangeAgreement.getBoeCollaterals().getBoeCollateral().add(colmanBoeAvalToBoeCollateralConverter.convert(aval));
        }
    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter, CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Collateral collateral) {
        // The loans section is written only when validateSecuredLoans passes with false as its
        // second argument.
        if (validateSecuredLoans(collateral, false)) {
            {
                corpBlankBillOfExchangeAgreement.setLoans(securedLoansObjectFactory.createLoans());
                List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
                // Items are sorted with a MultipleComparator built from the loan-type comparator
                // and the loan-agreement-number comparator, in that order.
                Collections.sort(itemList, new MultipleComparator<PrnSecuredLoanItem>(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
                for (PrnSecuredLoanItem item : itemList) {
                    // A null deleted flag counts as not deleted, so only items marked true are
                    // skipped; sums below follow the same rule.
                    if (item.isDeleted() != null && item.isDeleted()) {
                        continue;
                    }
                    corpBlankBillOfExchangeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
                }
                // Sums are not sorted and keep the iteration order of the container.
                for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
                    if (sum.isDeleted() != null && sum.isDeleted()) {
                        continue;
                    }
                    corpBlankBillOfExchangeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
                }
                // The future-receivables date comes from the loan container, while the
                // other-future-receivables date comes from the collateral itself.
                corpBlankBillOfExchangeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
                corpBlankBillOfExchangeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
            }

        }
    }

    /**
     * Optional section: it is written when at least one of name, agreement number or signature
     * date is present.
     */
    private void setCurrentContract(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, InternalDocument colmanDocument) {
        //currentContract je volitelný
        if (StringUtils.isEmpty(colmanDocument.getPrnCurrentContractName()) &&
                StringUtils.isEmpty(colmanDocument.getPrnCurrentContractAgreementNumber()) &&
                colmanDocument.getPrnCurrentContractSignatureDate() == null) {
            return;
        }

        corpBlankBillOfExchangeAgreement.setCurrentContract(rootObjectFactory.createCurrentContract());
        // A null name is printed as an empty string, while a null agreement number or date is
        // passed on unchanged.
        corpBlankBillOfExchangeAgreement.getCurrentContract().setAgreementName(colmanDocument.getPrnCurrentContractName() == null ? "" : colmanDocument.getPrnCurrentContractName());
        corpBlankBillOfExchangeAgreement.getCurrentContract().setAgreementNumber(colmanDocument.getPrnCurrentContractAgreementNumber());
        corpBlankBillOfExchangeAgreement.getCurrentContract().setSignatureDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
    }

    private void setPenalty(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, InternalDocument document) {
        // A new penalty definition is always created, replacing any earlier one.
        corpBlankBillOfExchangeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
        try {
            corpBlankBillOfExchangeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
        } catch (NumberFormatException e) {
            corpBlankBillOfExchangeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
        }
        // A null percent stays null; any other value is multiplied by the inherited ONE_HUNDRED
        // constant.
        corpBlankBillOfExchangeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
        // The currency is translated through the CBCOL_Currency code mapping, not copied as is.
        corpBlankBillOfExchangeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
    }

    private void setSignatures(CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, InternalDocument colmanDocument) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        // Signature keys are added only when validateSignatures passes. Otherwise an empty key
        // list is handed to convertSignatures.
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
            // The bill emitter signs under the same code, PZ, as the collateral provider, which
            // matches addCollateralProviders adding the emitter to the provider roles.
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(BoeEmitter.class, "PZ"));
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(BoeAval.class, "AV"));
        }
        corpBlankBillOfExchangeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
    }

    /**
     * Overrides the inherited hook so that a bill's emitter is added to the given provider list.
     * Non-bill assets add nothing.
     */
    @Override
    protected void addCollateralProviders(List<PartnerRole> partners, InternalDocument document, Collateral collateral) {
        CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
        CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);

        // Reloads the collateral eagerly by id before its asset is read. Reassigning the parameter
        // does not change the caller's reference.
        collateral = collateralManager.findCollateralEagerly(collateral.getId());

        CollateralAsset asset = batchManager.getImplementation(collateral.getCollateralAsset());
        if (!(asset instanceof BillOfExchangeAsset)) {
            return;
        }

        BoeEmitter emitter = ((BillOfExchangeAsset) asset).getEmitter();

        // The emitter is added only when both it and its partner are present.
        if (emitter != null && emitter.getPartner() != null) {
            partners.add(emitter);
        }
    }

    /**
     * Sticky flag: once the agreement is subject to the contract register, later partners are not
     * examined. The flag becomes true only when the partner has an organisation whose register
     * flag is Boolean.TRUE; a null organisation or a null flag counts as false. For example, if a
     * provider maps to false and an avalist to true, the result stays true even when a later
     * client maps to false.
     */
    private void checkContractRegister(Partner partner, CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement) {
        if (!corpBlankBillOfExchangeAgreement.isSubjectToContractRegister()) {
            Boolean isSubjectToContractRegister = partner.getOrganisation() != null && partner.getOrganisation().isSubjectToContractRegister() != null && partner.getOrganisation().isSubjectToContractRegister();
            corpBlankBillOfExchangeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }

}
