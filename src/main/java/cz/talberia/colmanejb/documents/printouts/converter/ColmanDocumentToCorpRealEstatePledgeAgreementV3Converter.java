/*
 * Turns an InternalDocument into the CorpRealEstatePledgeAgreement print model, covering partners,
 * current contract, bank address, property certificates, future owners, cadastre blocks with
 * pledge shares, secured loans, penalty and signatures. The three-argument convert fills one
 * target object in a fixed order. The partner list returned by setCollateralProviders flows on
 * into setClients and setSignatures. setCadastreBlocks does most of the work: per pledge container
 * it groups asset items by an order-insensitive set of pledgers with normalized shares, then by
 * pledged fraction, then by cadastre territory, and sorts them with the nested comparators. The
 * isAgreementDocument and isCHYP fields are only ever set to true inside convert and steer later
 * branches, so they persist for later calls on the same instance.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Address;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Person;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.Building;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ConstructionRightLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ItemOrderNumber;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.Lot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateCadastreBlockP;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstatePledgeShare;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstatePledgeShareBlock;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.CorpRealEstatePledgeAgreement;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.ObjectFactory;
import cz.talberia.colmanapi.documents.AgreementDocumentManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.util.ColmanFraction;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;
import cz.talberia.colmanejb.util.PrnRealEstatePledgeContainerComparatorBySeq;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;
import cz.talberia.colmanejb.util.SelfComparator;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for the v02_03 pledge agreement template. It also overrides the base
 * addCollateralProviders hook, so collateral providers come from the real estate pledgers in the
 * document's pledge containers.
 */
public class ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter extends TemplateConverter implements
        InterfaceConverter<InternalDocument, CorpRealEstatePledgeAgreement> {
    private static final Logger logger = LoggerFactory.getLogger(ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class);

    /**
     * Factory for elements of the v02_03 agreement template, such as the root, current contract,
     * providers, clients, certificates and future owners. The other three factories below build
     * shared real estate, secured loan and cadastre fraction elements.
     */
    private final ObjectFactory rootObjectFactory = new ObjectFactory();
    private final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ObjectFactory realEstateObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ObjectFactory();
    private final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();
    private final cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory stringObjectFactory = new cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory();

    /**
     * Gets this converter as its context. convert passes isCHYP on to it, so partner output
     * depends on the template definition seen in convert.
     */
    private final ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

    /**
     * Code base ids. They are passed to getCdmMappedValue as they stand, and with the
     * "cscollateral/" prefix to codeListManager lookups in initCadastreBlockFromOther.
     * getValuesForTag also uses them as tag names inside code element descriptions.
     */
    private static final String CBCOL_CADASTRE_TERRITORY = "CBCOL_CadastreTerritory";
    private static final String CBCOL_COUNTY = "CBCOL_County";
    private static final String CBCOL_CADASTRE_CITY = "CBCOL_CadastreCity";
    private static final String CBCOL_CADASTRE_SITE = "CBCOL_CadastreSite";
    private static final String CBCOL_CADASTRE_CERTIFICATE_TYPE = "CBCOL_CadastreCertificateType";

    /**
     * Resolved once in the constructor through EJBHelper. It is used only to read territory and
     * city code elements when a cadastre block has no property certificate.
     */
    private final CodeListManager codeListManager;
    /**
     * Set in convert when the document is an AgreementDocument. It switches how partners are
     * gathered and how providers, clients and signatures are emitted.
     */
    private boolean isAgreementDocument = false;
    /**
     * True for template definitions CHYP0008 and CHYP0015. It makes the penalty an empty
     * definition and is forwarded to partnerConverter.
     */
    private boolean isCHYP = false;

    /**
     * Looks up the code list EJB eagerly, so constructing the converter needs the EJB lookup to
     * succeed.
     */
    public ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter() {
        codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    }

    /**
     * Generic entry point from the template layer. It returns the same object as
     * convert(InternalDocument).
     */
    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    /**
     * Creates an empty root element and fills it through the two-argument convert.
     */
    @Override
    public CorpRealEstatePledgeAgreement convert(InternalDocument colmanDocument) {

        CorpRealEstatePledgeAgreement crepa = rootObjectFactory.createCorpRealEstatePledgeAgreement();

        convert(colmanDocument, crepa);

        return crepa;
    }

    /**
     * Main pipeline. The steps run in this order: flags, partner lists, partner sections, scalar
     * fields, current contract, bank address, certificates, future owners, cadastre blocks, loans,
     * penalty, validation, signatures, and finally item numbering. Item numbering must run last
     * because it walks the cadastre blocks built earlier.
     */
    @Override
    public void convert(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement) {

        // The definition id decides which optional sections (future owners, loans, penalty style,
        // pledge share suppression) are produced below.
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        if (colmanDocument instanceof AgreementDocument) {
            this.isAgreementDocument = true;
        }

        // Only these two definition ids enable isCHYP. Once enabled, the field stays true for this
        // instance.
        if (Arrays.asList("CHYP0008", "CHYP0015").contains(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
            isCHYP = true;
            partnerConverter.setCHYP(isCHYP);
        }

        List<PartnerRole> collateralProviderList;
        List<PartnerRole> clientList;
        List<PartnerRole> coDebtorList;
        // An agreement document may have no collateral; every other document type fails here with
        // missingCollateral.
        Collateral collateral = getDocumentCollateral(colmanDocument);
        if (collateral == null && !isAgreementDocument) {
            throw new ValidationException("cscollateral/missingCollateral", false, new Object[0]);
        }
        // Holds three lists in fixed slots: index 0 for collateral providers, index 1 for clients
        // (main debtors), index 2 for co-debtors. The code further down reads them by these
        // positions.
        List<PartnerRole>[] partnerRoleLists = new List[0];

        collateralProviderList = null;
        clientList = null;
        coDebtorList = null;
        boolean agreementDocumentSpecialSelfEmployer = false;
        if (isAgreementDocument) {
            AgreementDocumentManager agreementDocumentManager = EJBHelper.getInstance().getEjb(
                    AgreementDocumentManager.class);
            // Maps each related partner to its roles. The document owner must be a key, otherwise
            // get(owner) below returns null and the stream call fails.
            Map<Partner, Set<PartnerRole>> relatedPartners =
                    agreementDocumentManager.getDocumentRelatedPartners(colmanDocument.getOwnerInDms(), true);
            agreementDocumentSpecialSelfEmployer =
                    agreementDocumentManager.isSelfEmployerSpecialGeneration(relatedPartners,
                            colmanDocument.getOwnerInDms());
            // Slot 0 takes one collateral provider role of the owner, or null when there is none,
            // wrapped in a mutable list. Slots 1 and 2 take at most one main debtor or co-debtor
            // role per related partner; findAny means a partner with several such roles
            // contributes only one of them.
            partnerRoleLists =
                    new List[]{
                            new ArrayList<>(Arrays.asList(relatedPartners.get(colmanDocument.getOwnerInDms()).stream()
                                    .filter(value -> PartnerRole.Types.COLLATERAL_PROVIDER.getText().equals(value
                                            .getPartnerRoleType()))
                                    .findAny().orElse(null))),
                            relatedPartners
                                    .keySet()
                                    .stream()
                                    .map(
                                            key -> relatedPartners.get(key).stream()
                                                    .filter(value -> PartnerRole.Types.MAIN_DEBTOR.getText().equals(value
                                                            .getPartnerRoleType())).findAny().orElse(null))
                                    .filter(Objects::nonNull).collect(Collectors.toList()),
                            relatedPartners
                                    .keySet()
                                    .stream()
                                    .map(
                                            key -> relatedPartners.get(key).stream()
                                                    .filter(value -> PartnerRole.Types.CO_DEBTOR.getText().equals(value
                                                            .getPartnerRoleType())).findAny().orElse(null))
                                    .filter(Objects::nonNull).collect(Collectors.toList())};
        } else {
            // Non-agreement documents take their lists from the base class, which calls the
            // addCollateralProviders override further down.
            partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        }
        collateralProviderList = partnerRoleLists[0];
        clientList = partnerRoleLists[1];
        coDebtorList = partnerRoleLists[2];

        // Drops the null placed in slot 0 when the owner has no collateral provider role, so later
        // loops never see a null role.
        collateralProviderList.removeAll(Collections.<PartnerRole> singleton(null));

        // Starts as false so that checkContractRegister, called for each partner added below, can
        // only raise it to true.
        corpRealEstatePledgeAgreement.setSubjectToContractRegister(false);
        // Common
        corpRealEstatePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());
        // The returned list holds expanded roles: joint roles may be split into single-partner
        // roles. This list, not collateralProviderList, feeds setClients and setSignatures.
        List<PartnerRole> newCollateralProviderList =
                setCollateralProviders(colmanDocument, corpRealEstatePledgeAgreement, collateralProviderList,
                        clientList);
        // In the special self-employer case, main debtors that are not already providers are
        // appended before setClients. In agreement mode each of them then matches itself as a
        // client and gets printed.
        if (agreementDocumentSpecialSelfEmployer) {
            List<PartnerRole> mainDebtorList = getMainDebtorList(collateralProviderList, clientList);
            newCollateralProviderList.addAll(mainDebtorList);
        }
        // In agreement mode, clients are emitted only when they match an entry of
        // newCollateralProviderList, so the additions above change the client section.
        setClients(colmanDocument, corpRealEstatePledgeAgreement, clientList, newCollateralProviderList);
        // Co-debtors are added only when validateOptionalCoDebtor accepts the list.
        setCoDebtors(colmanDocument, corpRealEstatePledgeAgreement, coDebtorList);
        corpRealEstatePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
        corpRealEstatePledgeAgreement.setReInAttachment(colmanDocument.getReInAttachment());
        corpRealEstatePledgeAgreement.setDirectSaleClarification(colmanDocument.getDirectSaleClarification());
        corpRealEstatePledgeAgreement.setElectronicPledgeErasure(colmanDocument.getElectronicPledgeErasure());
        corpRealEstatePledgeAgreement.setErasureSubByBank(colmanDocument.getErasureSubByBank());

        // For CLCD0112 outside the special case, main debtors are appended after setClients has
        // run. They reach the signatures but do not create extra client entries.
        if (!agreementDocumentSpecialSelfEmployer && isAgreementDocument
                && "CLCD0112".equals(colmanDocument.getPrintingTemplateCode())) {
            List<PartnerRole> mainDebtorList = getMainDebtorList(collateralProviderList, clientList);
            newCollateralProviderList.addAll(mainDebtorList);
        }

        // specific part
        corpRealEstatePledgeAgreement.setEvidenceNumber(colmanDocument.getEvidenceNumber());
        corpRealEstatePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());

        // Creates the current contract element only when at least one of its three source fields
        // is present.
        setCurrentContract(corpRealEstatePledgeAgreement, colmanDocument);

        ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
        corpRealEstatePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));
        // Certificates are taken from the document's pledge containers, not from the collateral.
        setPropCerts(corpRealEstatePledgeAgreement, colmanDocument);
        corpRealEstatePledgeAgreement.setNumberOfContractCopies(colmanDocument.getCopiesOfContract());

        // Future owners are printed only for this definition id.
        if ("CHYP0015".equals(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
            setFutureOwners(corpRealEstatePledgeAgreement, colmanDocument);
        }

        // Builds all real estate cadastre blocks and may throw ValidationException when the result
        // would be empty.
        setCadastreBlocks(corpRealEstatePledgeAgreement, colmanDocument, clientList, coDebtorList);

        // Loans are printed only for these four definition ids. setLoans needs a non-null
        // collateral for them.
        if (Arrays.asList("CLCD0014", "CLCD0114", "CHYP0008", "CHYP0015").contains(
                printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
            ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter =
                    new ColmanPrnSecuredLoanItemToLoanV2Converter();
            ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter =
                    new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();

            setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpRealEstatePledgeAgreement, collateral);
        }

        // CHYP templates get an empty penalty definition; all other templates copy amount,
        // currency and percent from the document.
        if (isCHYP) {
            corpRealEstatePledgeAgreement.setPenalty(new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory()
                    .createPenaltyDefinition());
        } else {
            setPenalty(colmanDocument, corpRealEstatePledgeAgreement);
        }

        // A null flag inside the electronic delivery object is printed as false. Without the
        // object, the field is left unset.
        if (colmanDocument.getElnnv() != null) {
            corpRealEstatePledgeAgreement.setDeliverElectronically(Boolean.TRUE.equals(colmanDocument.getElnnv()
                    .getDeliverElectronically()));
        }

        // Validation runs against the original provider list, not the expanded one. It is skipped
        // when an empty real estate list is allowed and for CLCD0116 and CLCD0117.
        if (!isEmptyRealEstateListAllowed(colmanDocument) && !Arrays.asList("CLCD0116", "CLCD0117").contains(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
            validateMandatoryMultipleCollateralProvider(collateralProviderList);
        }

        // These checks use the document's printing template code, while the checks above use the
        // definition id.
        if(isAgreementDocument && colmanDocument.getPrintingTemplateCode().equals("CLCD0112")) {
            corpRealEstatePledgeAgreement.setElectronicSignature(((AgreementDocument) colmanDocument).getElectronicSignature());
        }
        // Signatures are built for every non-agreement document, and for agreement documents only
        // with code CLCD0112 and no electronic signature. Other agreement documents get none.
        if(isAgreementDocument && colmanDocument.getPrintingTemplateCode().equals("CLCD0112") && !corpRealEstatePledgeAgreement.isElectronicSignature()) {
            setSignatures(corpRealEstatePledgeAgreement, colmanDocument, newCollateralProviderList);
        } else if(!isAgreementDocument){
            setSignatures(corpRealEstatePledgeAgreement, colmanDocument, newCollateralProviderList);
        }

        // Numbers items 1..n across all cadastre blocks in their final order.
        setItemOrderNumber(corpRealEstatePledgeAgreement);

    }

    /**
     * Returns the clients whose partner is not among the partners of the collateral providers. For
     * example, providers A and B with clients A and C give [C]. The map values are never read;
     * only its keys serve as a partner set. A partner with two client roles yields both of them.
     */
    private List<PartnerRole> getMainDebtorList(List<PartnerRole> collateralProviderList, List<PartnerRole> clientList) {
        Map<Partner, Set<PartnerRole>> collateralPartners = new java.util.HashMap<>();
        for (PartnerRole partnerRole : collateralProviderList) {
            Partner partner = partnerRole.getPartner();
            if (!collateralPartners.containsKey(partner)) {
                collateralPartners.put(partner, new HashSet<PartnerRole>());
            }
        }
        List<PartnerRole> result = new ArrayList<PartnerRole>();
        for (PartnerRole partnerRole : clientList) {
            Partner partner = partnerRole.getPartner();
            if (!collateralPartners.containsKey(partner)) {
                result.add(partnerRole);
            }
        }
        return result;
    }

    /**
     * Numbers every item consecutively across all blocks and share blocks. For example, two blocks
     * with two and three items get 1,2 and 3,4,5. Null blocks, share blocks and items are skipped
     * without using up a number.
     */
    private void setItemOrderNumber(CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement) {

        if (corpRealEstatePledgeAgreement == null || corpRealEstatePledgeAgreement.getRealEstates() == null
                || corpRealEstatePledgeAgreement.getRealEstates().getCadastreBlock() == null) {
            return;
        }
        int itemOrderNumber = 1;
        for (RealEstateCadastreBlock cadastreBlock : corpRealEstatePledgeAgreement.getRealEstates().getCadastreBlock()) {

            if (cadastreBlock == null || cadastreBlock.getPledgeShareBlock() == null) {
                continue;
            }
            for (RealEstatePledgeShareBlock pledgeShareBlock : cadastreBlock.getPledgeShareBlock()) {
                if (pledgeShareBlock == null || pledgeShareBlock.getItem() == null) {
                    continue;
                }
                for (ItemOrderNumber realEstate : pledgeShareBlock.getItem()) {
                    if (realEstate == null)
                        continue;
                    realEstate.setItemOrderNumber(itemOrderNumber++);
                }
            }
        }
    }

    /**
     * When all three source fields are null, no element is created. Otherwise a missing name or
     * number prints as an empty string, and the date is passed through ConverterUtil as it is.
     */
    private void setCurrentContract(CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement,
            InternalDocument colmanDocument) {
        if (colmanDocument.getPrnCurrentContractName() == null
                && colmanDocument.getPrnCurrentContractAgreementNumber() == null
                && colmanDocument.getPrnCurrentContractSignatureDate() == null) {
            return;
        }
        corpRealEstatePledgeAgreement.setCurrentContract(rootObjectFactory.createCurrentContract());
        corpRealEstatePledgeAgreement.getCurrentContract().setContractName(
                colmanDocument.getPrnCurrentContractName() == null ? "" : colmanDocument
                        .getPrnCurrentContractName());
        corpRealEstatePledgeAgreement.getCurrentContract().setContractNumber(
                colmanDocument.getPrnCurrentContractAgreementNumber() == null ? "" : colmanDocument
                        .getPrnCurrentContractAgreementNumber());
        corpRealEstatePledgeAgreement.getCurrentContract().setSignatureDate(
                ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
    }

    /**
     * Leaves the block untouched for a null certificate. Coded fields go through getCdmMappedValue
     * with their code base; the note and validity date are copied.
     */
    public void initCadastreBlockFromPropertyCertificate(RealEstateCadastreBlockP cadastreBlock,
            PropertyCertificate propertyCertificate) {

        if (propertyCertificate != null) {
            cadastreBlock.setCadastreCertificateType(getCdmMappedValue(CBCOL_CADASTRE_CERTIFICATE_TYPE,
                    propertyCertificate.getCadastreCertificateType()));
            cadastreBlock.setCadastreSite(getCdmMappedValue(CBCOL_CADASTRE_SITE,
                    propertyCertificate.getCadastreSite()));
            cadastreBlock.setCadastreTerritory(getCdmMappedValue(CBCOL_CADASTRE_TERRITORY,
                    propertyCertificate.getCadastreTerritory()));
            cadastreBlock.setCity(getCdmMappedValue(CBCOL_CADASTRE_CITY,
                    propertyCertificate.getCity()));
            cadastreBlock.setCounty(getCdmMappedValue(CBCOL_COUNTY,
                    propertyCertificate.getCounty()));
            cadastreBlock.setNote(propertyCertificate.getNote());
            // A non-numeric certificate number, or a null one (Integer.parseInt throws
            // NumberFormatException for null), prints as 0.
            try {
                cadastreBlock.setOwnershipCertificateNumber(Integer.parseInt(propertyCertificate
                        .getOwnershipCertificateNumber()));
            } catch (NumberFormatException nfe) {
                cadastreBlock.setOwnershipCertificateNumber(0);
            }
            Date date = propertyCertificate.getOwnershipCertValidityDate();
            cadastreBlock.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(date));
        }
    }

    /**
     * Fills a block that has no property certificate. It sets fixed defaults, then derives site,
     * city and county from code list descriptions, stopping early when the territory or the city
     * is missing. The code elements looked up must exist, because their description is read
     * without a null check.
     */
    public void initCadastreBlockFromOther(RealEstateCadastreBlock cadastreBlock, String cadastreTerritory,
            PrnRealEstatePledgeContainer container) {
        // Defaults applied before any early return: certificate type mapped from "PART", number 0
        // and today's date as the validity date.
        cadastreBlock.setCadastreCertificateType(getCdmMappedValue(CBCOL_CADASTRE_CERTIFICATE_TYPE, "PART"));
        cadastreBlock.setOwnershipCertificateNumber(0);
        cadastreBlock.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(new Date()));

        if (cadastreTerritory == null) {
            return;
        }
        // The territory's code element description holds tagged lists. For example,
        // "CBCOL_CadastreCity:X,Y;CBCOL_CadastreSite:Z" gives cities [X, Y] and sites [Z]; only
        // the first entry of each is used.
        cadastreBlock.setCadastreTerritory(getCdmMappedValue(CBCOL_CADASTRE_TERRITORY, cadastreTerritory));
        CodeElement cadastreTerritoryCodeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(
                "cscollateral/" + CBCOL_CADASTRE_TERRITORY, cadastreTerritory);
        List<String> cadastreCityList =
                (cadastreTerritoryCodeElement.getDescription() == null ? new ArrayList<String>() : getValuesForTag(
                        cadastreTerritoryCodeElement.getDescription(), CBCOL_CADASTRE_CITY));
        List<String> cadastreSiteList =
                (cadastreTerritoryCodeElement.getDescription() == null ? new ArrayList<String>() : getValuesForTag(
                        cadastreTerritoryCodeElement.getDescription(), CBCOL_CADASTRE_SITE));
        String cadastreSite = cadastreSiteList.size() > 0 ? cadastreSiteList.get(0) : null;
        if (cadastreSite != null) {
            cadastreBlock.setCadastreSite(getCdmMappedValue(CBCOL_CADASTRE_SITE, cadastreSite));
        }

        // Without a city the county and newCivilCode stay unset, because the county is read from
        // the city's code element.
        String cadastreCity = cadastreCityList.size() > 0 ? cadastreCityList.get(0) : null;
        if (cadastreCity == null) {
            return;
        }
        cadastreBlock.setCity(getCdmMappedValue(CBCOL_CADASTRE_CITY, cadastreCity));
        CodeElement cadastreCityCodeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(
                "cscollateral/" + CBCOL_CADASTRE_CITY, cadastreCity);
        // The county is the city description with the "CBCOL_County:" prefix removed. A null
        // description gives an empty string.
        String cadastreCounty =
                cadastreCityCodeElement.getDescription() == null ? "" : cadastreCityCodeElement.getDescription()
                        .replace("CBCOL_County:", "");
        if (cadastreCounty == null) {
            return;
        }
        // newCivilCode is set here only when a container is supplied. setCadastreBlocks sets it
        // again anyway after this call.
        if (container != null)
            cadastreBlock.setNewCivilCode(container.getNewCivilCode());
        cadastreBlock.setCounty(getCdmMappedValue(CBCOL_COUNTY, cadastreCounty));
    }

    /**
     * Extracts the comma-separated values after "tag:" up to the next ';' or the end. For example,
     * description "T:a,b;U:c" with tag "T" gives [a, b]. Only the whole value string is trimmed,
     * so "T: a, b" gives "a" and " b". Returns an empty list when the tag is absent or has no
     * value. The returned list is fixed-size.
     */
    public static List<String> getValuesForTag(String description, String tag) {
        if (isTagPresent(description, tag)) {
            tag += ":";
            // The search for ';' starts at the tag position, so the value ends at the first ';'
            // after this tag, not at an earlier one.
            int tagEndPos = description.indexOf(";", indexOfCaseInsensitive(description, tag));
            String valuesAsString =
                    description.substring(indexOfCaseInsensitive(description, tag) + tag.length(),
                            (tagEndPos != -1 ? tagEndPos : description.length()));

            if (StringUtils.isNotEmpty(valuesAsString)) {
                valuesAsString = valuesAsString.trim();
                return Arrays.asList(valuesAsString.split(","));
            }
        }

        return Collections.emptyList();
    }

    /**
     * Matches the tag case-insensitively by upper-casing both strings. An empty tag or an empty
     * description gives false.
     */
    public static boolean isTagPresent(String description, String tag) {
        // tags may also be written in lowercase
        String upperDesc = description.toUpperCase();
        String upperTag = tag.toUpperCase();
        return StringUtils.isNotEmpty(description)
                && StringUtils.isNotEmpty(tag)
                && ((upperDesc.contains(upperTag) || description.contains(tag)));
    }

    /**
     * Tries the exact text, then all upper case, then all lower case, and returns -1 if none is
     * found. A tag written in mixed case in the description is therefore not found here even
     * though isTagPresent accepts it.
     */
    private static int indexOfCaseInsensitive(String inWhat, String what) {
        int index = inWhat.indexOf(what);
        if (index == -1) {
            index = inWhat.indexOf(what.toUpperCase());
            if (index == -1) {
                index = inWhat.indexOf(what.toLowerCase());
            }
        }
        return index;
    }

    /**
     * Builds the cadastre blocks section by section, one section per non-deleted pledge container
     * in sequence order. Within a container it groups items in four steps: by pledger set with
     * normalized shares, by pledged fraction, by cadastre territory and by additional description.
     * Each territory becomes one block with its pledge shares and share blocks.
     */
    private void setCadastreBlocks(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument,
            List<PartnerRole> clients, List<PartnerRole> coDebtors) {
        if (crepa.getRealEstates() == null) {
            crepa.setRealEstates(realEstateObjectFactory.createRealEstateCadastreBlocks());
        }
        ColmanREAIToRealEstateV3Converter realEstateConverter = new ColmanREAIToRealEstateV3Converter();

        // Sorts a copy, so the document's own container collection keeps its order. The same
        // sorted list also supplies the first container for the empty-list fallback at the end.
        List<PrnRealEstatePledgeContainer> containers =
                new ArrayList<>(colmanDocument.getPrnRealEstatePledgeContainers());
        Collections.sort(containers, new PrnRealEstatePledgeContainerComparatorBySeq());
        for (PrnRealEstatePledgeContainer container : containers) {
            if (container.getDeleted() != null && container.getDeleted()) {
                continue;
            }
            List<RealEstateCadastreBlock> thisSectionCadastreBlocks = new ArrayList<RealEstateCadastreBlock>();

            // Item to pledgers with their effective share. An item pledged by two partners ends up
            // with two pairs.
            Map<RealEstateAssetItem, List<Pair<RealEstatePledger, ColmanFraction>>> realEstateToPledgersMap = Maps
                    .newHashMap();
            for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                RealEstateAssetItem item = pledger.getRealEstateAssetItem();
                List<Pair<RealEstatePledger, ColmanFraction>> pledgers = realEstateToPledgersMap.get(item);
                if (pledgers == null) {
                    pledgers = Lists.newArrayList();
                    realEstateToPledgersMap.put(item, pledgers);
                }
                // The pledger's own share is the default. A non-deleted share container for the
                // same pledger id overrides it with the user-defined share; if several match, the
                // last one wins.
                String pledgeShare = pledger.getPledgeShare();
                for (PrnRealEstatePledgeShareContainer pledgeShareContainer : container
                        .getPrnRealEstatePledgeShareContainers()) {
                    if (Boolean.TRUE.equals(pledgeShareContainer.getDeleted())) {
                        continue;
                    }
                    if (pledgeShareContainer.getRealEstatePledger().getId().equals(pledger.getId())) {
                        pledgeShare = pledgeShareContainer.getUserDefinedPledgeShare();
                    }
                }
                ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(pledgeShare);
                pledgers.add(new Pair<RealEstatePledger, ColmanFraction>(pledger, fraction));
            }

            // Key: the normalized pledger list. Value: the items with the total fraction pledged
            // on each. Items pledged by the same partners in the same proportions share one key.
            Map<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> pledgersToItemsMap =
                    Maps.newHashMap();
            for (Map.Entry<RealEstateAssetItem, List<Pair<RealEstatePledger, ColmanFraction>>> entry : realEstateToPledgersMap
                    .entrySet()) {
                RealEstateAssetItem item = entry.getKey();
                List<Pair<RealEstatePledger, ColmanFraction>> pledgers = entry.getValue();
                ColmanFraction sumFraction = ColmanFraction.ZERO;
                for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                    ColmanFraction pledgerFraction = pledgerPair.getSecond();
                    sumFraction = sumFraction.add(pledgerFraction);
                }
                List<Pair<RealEstatePledger, ColmanFraction>> newPledgers;
                // When the shares sum to neither 0 nor 1, they are divided by the sum. For
                // example, two pledgers with 1/4 each sum to 1/2 and become 1/2 each, and the item
                // is recorded with 1/2. An item where the same two hold 1/2 each gets the same key
                // with fraction 1, so both items land in one group.
                if (sumFraction.compareTo(ColmanFraction.ONE) == 0 || sumFraction.compareTo(ColmanFraction.ZERO) == 0) {
                    newPledgers = pledgers;
                } else {
                    newPledgers = Lists.newArrayList();
                    for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                        RealEstatePledger pledger = pledgerPair.getFirst();
                        ColmanFraction pledgerFraction = pledgerPair.getSecond();
                        pledgerFraction = pledgerFraction.divide(sumFraction);
                        newPledgers.add(new Pair<RealEstatePledger, ColmanFraction>(pledger, pledgerFraction));
                    }
                }
                // Looked up with samePledgers instead of a map get, so keys that differ only in
                // order, or are separate list instances, still meet in one entry.
                List<Pair<RealEstateAssetItem, ColmanFraction>> items = findPledgersToItemsValue(pledgersToItemsMap,
                        newPledgers);
                items.add(new Pair<RealEstateAssetItem, ColmanFraction>(item, sumFraction));
            }

            // Regroups each pledger set's items by pledged fraction, so items with equal fractions
            // print in one share block.
            Map<List<Pair<RealEstatePledger, ColmanFraction>>, Map<ColmanFraction, List<RealEstateAssetItem>>> pledgersToItemsMap2 =
                    Maps.newHashMap();
            for (Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> entry : pledgersToItemsMap
                    .entrySet()) {
                List<Pair<RealEstatePledger, ColmanFraction>> key = entry.getKey();
                List<Pair<RealEstateAssetItem, ColmanFraction>> value = entry.getValue();

                Map<ColmanFraction, List<RealEstateAssetItem>> map = Maps.newHashMap();
                pledgersToItemsMap2.put(key, map);
                for (Pair<RealEstateAssetItem, ColmanFraction> entry2 : value) {
                    RealEstateAssetItem item = entry2.getFirst();
                    ColmanFraction fraction = entry2.getSecond();
                    List<RealEstateAssetItem> list = map.get(fraction);
                    if (list == null) {
                        list = Lists.newArrayList();
                        map.put(fraction, list);
                    }
                    list.add(item);
                }
            }

            for (Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, Map<ColmanFraction, List<RealEstateAssetItem>>> entry : pledgersToItemsMap2
                    .entrySet()) {
                List<Pair<RealEstatePledger, ColmanFraction>> pledgers = entry.getKey();
                Map<ColmanFraction, List<RealEstateAssetItem>> itemMap = entry.getValue();

                if (itemMap.size() == 0) {
                    continue;
                }
                // Territory to the first property certificate seen for it. An item without a
                // certificate territory takes the territory of its functional unit when it is a
                // PlannedLot; otherwise its key is null. A later non-null certificate replaces a
                // stored null one for the same territory.
                Map<String, PropertyCertificate> cadastreTerritoryToFirstPCMap = new HashMap<String, PropertyCertificate>();
                for (List<RealEstateAssetItem> item0List : itemMap.values()) {
                    if (item0List.size() == 0) {
                        continue;
                    }
                    for (RealEstateAssetItem item0 : item0List) {
                        PropertyCertificate pc0 = item0.getPropertyCertificate();
                        String cadastreTerritoryOfBlock = null;
                        if (pc0 != null && pc0.getCadastreTerritory() != null) {
                            cadastreTerritoryOfBlock = pc0.getCadastreTerritory();
                        } else {
                            item0 = getImplementation(item0);
                            if (item0 instanceof PlannedLot && item0.getAsset() instanceof FunctionalUnit) {
                                cadastreTerritoryOfBlock = ((FunctionalUnit) item0.getAsset()).getCadastreTerritory();
                            }
                        }
                        if (cadastreTerritoryToFirstPCMap.containsKey(cadastreTerritoryOfBlock)
                                && cadastreTerritoryToFirstPCMap.get(cadastreTerritoryOfBlock) != null) {
                            continue;
                        }
                        cadastreTerritoryToFirstPCMap.put(cadastreTerritoryOfBlock, pc0);
                    }
                }
                // Items of one pledger set spread over several territories are allowed only when
                // the definition enables splitting by cadastre territory.
                if (cadastreTerritoryToFirstPCMap.size() > 1) {
                    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
                    if (printingTemplateDefinition.getSplitByCadastreTerritory() == null
                            || !printingTemplateDefinition.getSplitByCadastreTerritory()) {
                        throw new ValidationException("cscollateral/itemNotInCadastreArea", false, new Object[0]);
                    }
                }
                // One block per territory. A block with a certificate is filled from it; a block
                // without one is filled from the code lists, or only with defaults when its
                // territory key is null.
                for (Map.Entry<String, PropertyCertificate> cTEntry : cadastreTerritoryToFirstPCMap.entrySet()) {
                    String cadastreTerritoryOfBlock = cTEntry.getKey();
                    PropertyCertificate pc0 = cTEntry.getValue();

                    RealEstateCadastreBlock cadastreBlock = realEstateObjectFactory.createRealEstateCadastreBlock();
                    if (pc0 != null)
                        initCadastreBlockFromPropertyCertificate(cadastreBlock, pc0);
                    else {
                        initCadastreBlockFromOther(cadastreBlock, cadastreTerritoryOfBlock, container);
                    }
                    cadastreBlock.setChangeLog(StringUtils.ifEmpty(container.getChangeLog(), null));
                    cadastreBlock.setFileNumber(container.getFileNumber());
                    cadastreBlock.setFutureDebtsChangeLog(StringUtils.ifEmpty(container.getFutureDebtsChangeLog(),
                            null));
                    cadastreBlock
                            .setFutureDebtsFileNumber(StringUtils.ifEmpty(container.getFutureDebtsFileNumber(), null));
                    cadastreBlock.setFuturePledge(container.getFuturePledge());
                    // Set after the init call, so the container's value is what ends up on the
                    // block.
                    cadastreBlock.setNewCivilCode(container.getNewCivilCode());
                    cadastreBlock.setNegativePledge(container.getNegativePledge());
                    cadastreBlock.setProhibitionOfAlienation(container.getProhibitionOfAlienation());
                    cadastreBlock.setPrnAssetInsuranceRequired(container.getPrnAssetInsuranceRequired());
                    // Sorts the shared pledger list in place by cluid, so pledge shares print in
                    // that order. It runs again for each territory block of the same group.
                    Collections.sort(pledgers, new Comparator<Pair<RealEstatePledger, ColmanFraction>>() {
                        private final Comparator<PartnerRole> comparator = new PartnerRoleComparatorByCluid();

                        @Override
                        public int compare(Pair<RealEstatePledger, ColmanFraction> o1,
                                Pair<RealEstatePledger, ColmanFraction> o2) {
                            PartnerRole pr1 = o1.getFirst();
                            PartnerRole pr2 = o2.getFirst();
                            return comparator.compare(pr1, pr2);
                        }

                    });
                    // A single pledger whose state is not "IDENTIFIED" suppresses all pledge
                    // shares of this block. CLCD0116 and CLCD0117 never print them either.
                    boolean hasUnIdentifiedPartner = false;
                    for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                        RealEstatePledger pledger = pledgerPair.getFirst();
                        if (!"IDENTIFIED".equals(pledger.getState())) {
                            hasUnIdentifiedPartner = true;
                        }
                    }
                    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
                    if (!hasUnIdentifiedPartner
                            && !Arrays.asList("CLCD0116", "CLCD0117").contains(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
                        for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                            RealEstatePledger pledger = pledgerPair.getFirst();
                            ColmanFraction fraction = pledgerPair.getSecond();
                            // The share set inside createPledgeShare from the pledger's own string
                            // is replaced on the next line with the normalized fraction of this
                            // group.
                            RealEstatePledgeShare share = createPledgeShare(pledger);
                            share.setPledgeShare(convertFraction(fraction));

                            if (cadastreBlock.getPledgeShares() == null) {
                                cadastreBlock.setPledgeShares(realEstateObjectFactory.createRealEstatePledgeShares());
                            }
                            cadastreBlock.getPledgeShares().getPledgeShare().add(share);
                        }
                    }

                    // Larger fractions print first. For example, fraction 1 comes before 1/2.
                    List<ColmanFraction> orderedFractions = new ArrayList<>(itemMap.keySet());
                    Collections.sort(orderedFractions, new InverseComparator<>(new SelfComparator<ColmanFraction>()));

                    for (ColmanFraction itemKey : orderedFractions) {
                        // Additional description to converted items. A null description is a valid
                        // key and collects the items that have none.
                        Map<String, List<ItemOrderNumber>> realEstatesbyDescription = new HashMap<>();
                        List<RealEstateAssetItem> itemList = itemMap.get(itemKey);

                        for (RealEstateAssetItem item : itemList) {
                            // Items are resolved to their implementation before the instanceof
                            // test. Their territory must equal the block's key, otherwise they
                            // belong to another territory block.
                            item = getImplementation(item);
                            PropertyCertificate pc = item.getPropertyCertificate();
                            if (pc == null) {
                                logger.warn("No PropertyCertificate for RealEstateAssetItem: {}", item.getId());
                            }
                            String cadastreTerritoryOfItem = null;
                            if (pc != null && pc.getCadastreTerritory() != null) {
                                cadastreTerritoryOfItem = pc.getCadastreTerritory();
                            } else if (item instanceof PlannedLot && item.getAsset() instanceof FunctionalUnit) {
                                cadastreTerritoryOfItem = ((FunctionalUnit) item.getAsset()).getCadastreTerritory();
                            }
                            if (!Objects.equals(cadastreTerritoryOfItem, cadastreTerritoryOfBlock)) {
                                continue;
                            }

                            ItemOrderNumber realEstate = realEstateObjectFactory.createItemOrderNumber();
                            realEstateConverter.convert(item, realEstate);

                            // Takes the description of the first additional-description container
                            // whose item id equals this item's id.
                            String additionalDescription = null;
                            for (PrnRealEstateAdditionalDescContainer descContainer : container
                                    .getPrnRealEstateAdditionalDescContainers()) {
                                if (descContainer != null && descContainer.getRealEstateAssetItem() != null
                                        && descContainer.getRealEstateAssetItem().getId() != null
                                        && descContainer.getRealEstateAssetItem().getId().equals(item.getId())) {
                                    additionalDescription = descContainer.getAdditionalDescription();
                                    break;
                                }
                            }
                            List<ItemOrderNumber> realEstates = realEstatesbyDescription.get(additionalDescription);
                            if (realEstates == null) {
                                realEstates = Lists.newArrayList();
                                realEstates.add(realEstate);
                                realEstatesbyDescription.put(additionalDescription, realEstates);
                            } else {
                                realEstates.add(realEstate);
                            }
                        }

                        // One share block per description. HashMap iteration means the order of
                        // description blocks within one fraction is not fixed.
                        for (String description : realEstatesbyDescription.keySet()) {
                            List<ItemOrderNumber> realEstates = realEstatesbyDescription.get(description);

                            RealEstatePledgeShareBlock shareBlock = realEstateObjectFactory
                                    .createRealEstatePledgeShareBlock();
                            // Every share block of this loop carries the same group fraction, such
                            // as 1/2 in the example above.
                            shareBlock.setPledgeShare(convertFraction(itemKey));

                            if (StringUtils.isNotEmpty(description)) {
                                shareBlock.setAdditionalDescription(description);
                            }

                            // Items are ordered by real estate kind and then by cadastre numbers;
                            // see RealEstateListSorter.
                            Collections.sort(realEstates, new RealEstateListSorter());
                            for (ItemOrderNumber realEstate : realEstates) {
                                shareBlock.getItem().add(realEstate);
                            }

                            if (realEstates.size() > 0) {
                                cadastreBlock.getPledgeShareBlock().add(shareBlock);
                            }
                        }
                    }
                    // The block is added even when no share block matched its territory.
                    thisSectionCadastreBlocks.add(cadastreBlock);
                }
            }
            // Blocks are sorted by territory only within one container; containers still follow
            // their sequence order.
            Collections.sort(thisSectionCadastreBlocks, new CadastreTerritoryComparator());
            for (RealEstateCadastreBlock cadastreBlock : thisSectionCadastreBlocks) {
                crepa.getRealEstates().getCadastreBlock().add(cadastreBlock);
            }
        }
        // An empty result is allowed for definition CLCD0112. Otherwise it needs the empty-list
        // flag and a collateral whose asset is a FunctionalUnit with a territory. That territory
        // then yields a single block with defaults.
        if (crepa.getRealEstates().getCadastreBlock().isEmpty()
                && !"CLCD0112".equals(getPrintingTemplateDefinition(colmanDocument).getPrintingTemplateDefinitionId())) {
            if (isEmptyRealEstateListAllowed(colmanDocument)) {
                Collateral collateral = getDocumentCollateral(colmanDocument);
                if (collateral == null) {
                    throw new ValidationException("cscollateral/missingCollateral", false, new Object[0]);
                }
                CollateralAsset asset = collateral.getCollateralAsset();
                asset = getImplementation(asset);
                if (!(asset instanceof FunctionalUnit)) {
                    throw new ValidationException("cscollateral/missingFunctionalUnit", false, new Object[0]);
                }
                String cadastreTerritoryOfAsset = ((FunctionalUnit) asset).getCadastreTerritory();
                if (StringUtils.isEmpty(cadastreTerritoryOfAsset)) {
                    throw new ValidationException("cscollateral/missingCadastreTerritory", false, new Object[0]);
                }
                // The synthesized block takes newCivilCode from the first sorted container, when
                // any container exists.
                RealEstateCadastreBlock cadastreBlock = realEstateObjectFactory.createRealEstateCadastreBlock();
                initCadastreBlockFromOther(cadastreBlock, cadastreTerritoryOfAsset,
                        CollectionUtils.isNotEmpty(containers) ? containers.iterator().next() : null);
                crepa.getRealEstates().getCadastreBlock().add(cadastreBlock);
            } else {
                // Thrown when no block was produced and the definition does not allow an empty
                // list.
                throw new ValidationException("cscollateral/missingPledgeShares", false, new Object[0]);
            }
        }
    }

    /**
     * Linear search of the keys using samePledgers. When nothing matches, keyToFind is stored with
     * a new empty list, which is returned so the caller can append to it.
     */
    private List<Pair<RealEstateAssetItem, ColmanFraction>> findPledgersToItemsValue(
            Map<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> map,
            List<Pair<RealEstatePledger, ColmanFraction>> keyToFind) {
        for (Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> entry : map
                .entrySet()) {
            List<Pair<RealEstatePledger, ColmanFraction>> keyInMap = entry.getKey();
            if (samePledgers(keyInMap, keyToFind)) {
                return entry.getValue();
            }
        }
        List<Pair<RealEstateAssetItem, ColmanFraction>> items = Lists.newArrayList();
        map.put(keyToFind, items);
        return items;
    }

    /**
     * Porovnani seznamu partneru v zastavni smlouve na URE.
     */
    private boolean samePledgers(List<Pair<RealEstatePledger, ColmanFraction>> key1,
            List<Pair<RealEstatePledger, ColmanFraction>> key2) {
        // Multiset comparison that ignores order. Each entry of key1 must match and use up one
        // entry of key2 with an equal partner, equal spouse-side partner and an equal fraction,
        // and nothing may be left over. For example, [(A,1/2),(B,1/2)] matches [(B,1/2),(A,1/2)]
        // but not [(A,1/2)].
        List<Pair<RealEstatePledger, ColmanFraction>> tempKey = Lists.newArrayList(key2);
        nextPledger:
        for (Pair<RealEstatePledger, ColmanFraction> p1 : key1) {
            RealEstatePledger i1 = p1.getFirst();
            ColmanFraction f1 = p1.getSecond();
            for (Pair<RealEstatePledger, ColmanFraction> p2 : tempKey) {
                RealEstatePledger i2 = p2.getFirst();
                ColmanFraction f2 = p2.getSecond();
                if (partnerRoleEquals(i1, i2) && f1.compareTo(f2) == 0) {
                    tempKey.remove(p2);
                    continue nextPledger;
                }
            }
            return false;
        }

        return tempKey.isEmpty();
    }

    /**
     * Two roles are equal when both the main partner and the sjm partner are equal. Two null sjm
     * partners count as equal.
     */
    private boolean partnerRoleEquals(PartnerRole pr1, PartnerRole pr2) {
        return partnerEquals(pr1.getPartner(), pr2.getPartner())
                && partnerEquals(pr1.getSjmPartner(), pr2.getSjmPartner());
    }

    /**
     * Identity first, then null checks, then Partner.equals.
     */
    private boolean partnerEquals(Partner p1, Partner p2) {
        if (p1 == p2) {
            return true;
        }
        if (p1 == null || p2 == null) {
            return false;
        }
        return p1.equals(p2);
    }

    /**
     * Builds a share for one pledger. The array from convertStringToFractionNoReduce is written
     * with index 0 as denominator and index 1 as numerator. The pledger's partners come from
     * partnerConverter.convertTo2Referred.
     */
    private RealEstatePledgeShare createPledgeShare(RealEstatePledger pledger) {
        RealEstatePledgeShare share = realEstateObjectFactory.createRealEstatePledgeShare();
        BigInteger[] fractionFrom = PledgerRuleFunctions.convertStringToFractionNoReduce(pledger.getPledgeShare());
        CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
        fractionTo.setDenominator(fractionFrom[0].toString());
        fractionTo.setNumerator(fractionFrom[1].toString());
        share.setPledgeShare(fractionTo);
        share.getPledger().addAll(partnerConverter.convertTo2Referred(pledger));
        return share;
    }

    /**
     * Copies numerator and denominator of the given fraction as decimal strings.
     */
    private CSCadastreFraction convertFraction(ColmanFraction fractionFrom) {
        CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
        fractionTo.setDenominator(fractionFrom.getDenominator().toString());
        fractionTo.setNumerator(fractionFrom.getNumerator().toString());
        return fractionTo;
    }

    /**
     * Collects certificates from the containers that are not deleted, deduplicated by
     * PropertyCertificate equals. HashSet order means the print order is not fixed. Certificates
     * that convert to null are left out, and the element is created only when at least one
     * remains.
     */
    private void setPropCerts(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument) {
        // property certificates are taken from the pledged real estate asset items
        Set<PropertyCertificate> propertyCertificates = new HashSet<>();
        // Deleted containers are skipped. Pledgers without an asset item, or items without a
        // certificate, add nothing.
        for (PrnRealEstatePledgeContainer container : colmanDocument.getPrnRealEstatePledgeContainers()) {
            if (container.getDeleted() != null && container.getDeleted()) {
                continue;
            }
            for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                RealEstateAssetItem item = pledger.getRealEstateAssetItem();
                if (item != null) {
                    PropertyCertificate propCert = item.getPropertyCertificate();
                    if (propCert != null) {
                        propertyCertificates.add(propCert);
                    }
                }
            }
        }
        // convertPropertyCertificate returns null for certificates without any section "4" entry,
        // and those are not printed.
        for (PropertyCertificate propertyCertificate : propertyCertificates) {
            cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.PropertyCertificate propCertTo = convertPropertyCertificate(propertyCertificate);
            if (propCertTo != null) {
                if (crepa.getPropertyCertificates() == null) {
                    crepa.setPropertyCertificates(rootObjectFactory.createPropertyCertificates());
                }
                crepa.getPropertyCertificates().getPropertyCertificate().add(propCertTo);
            }
        }
    }

    /**
     * Without a future owner container no element is created. With one, the element exists even
     * when all owners are deleted.
     */
    private void setFutureOwners(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument) {
        if (colmanDocument.getPrnFutureOwnerContainer() == null) {
            return;
        }
        crepa.setFutureOwners(rootObjectFactory.createFutureOwners());

        // Owners whose deleted flag is TRUE are skipped; a null flag counts as active.
        for (FutureOwner colmanFutureOwner : colmanDocument.getPrnFutureOwnerContainer().getFutureOwners()) {
            if (Boolean.TRUE.equals(colmanFutureOwner.isDeleted())) {
                continue;
            }
            crepa.getFutureOwners().getFutureOwner().add(createFutureOwner(colmanFutureOwner));
        }

    }

    /**
     * Maps one future owner to the template. Missing or non-numeric order numbers default to 1,
     * missing card and phone details print as empty strings, and null zip codes become empty
     * strings.
     */
    private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.FutureOwner createFutureOwner(
            FutureOwner colmanFutureOwner) {
        cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.FutureOwner futureOwner = rootObjectFactory
                .createFutureOwner();

        // Null isClient or isCodebtor flags print as false.
        futureOwner.setFutureOwnerClient(Boolean.TRUE.equals(colmanFutureOwner.getIsClient()));
        futureOwner.setFutureOwnerCoDebtor(Boolean.TRUE.equals(colmanFutureOwner.getIsCodebtor()));

        int clientOrderNumber = 1;
        if (!StringUtils.isEmpty(colmanFutureOwner.getClientOrderNumber())
                && StringUtils.isNumber(colmanFutureOwner.getClientOrderNumber())) {
            clientOrderNumber = Integer.parseInt(colmanFutureOwner.getClientOrderNumber());
        }
        futureOwner.setFutureOwnerClientOrder(clientOrderNumber);

        int coDebtorOrderNumber = 1;
        if (!StringUtils.isEmpty(colmanFutureOwner.getCodebtorOrderNumber())
                && StringUtils.isNumber(colmanFutureOwner.getCodebtorOrderNumber())) {
            coDebtorOrderNumber = Integer.parseInt(colmanFutureOwner.getCodebtorOrderNumber());
        }
        futureOwner.setFutureOwnerCoDebtorOrder(coDebtorOrderNumber);

        // Card fields are written only when an id card exists. Within it, a null number or type
        // prints as an empty string, and the type is mapped through the CBCOL_IdCardType code
        // base.
        if (colmanFutureOwner.getIdCard() != null) {
            if (colmanFutureOwner.getIdCard().getCardNumber() != null) {
                futureOwner.setCardNumber(colmanFutureOwner.getIdCard().getCardNumber());
            } else {
                futureOwner.setCardNumber("");
            }
            if (colmanFutureOwner.getIdCard().getCardType() != null) {
                futureOwner.setCardType(getCdmMappedValue("CBCOL_IdCardType", colmanFutureOwner.getIdCard()
                        .getCardType()));
            } else {
                futureOwner.setCardType("");
            }
        }

        if (colmanFutureOwner.getPhoneNumber() != null) {
            if (colmanFutureOwner.getPhoneNumber().getPhoneNumber() != null) {
                futureOwner.setPhoneNumber(colmanFutureOwner.getPhoneNumber().getPhoneNumber());
            } else {
                futureOwner.setPhoneNumber("");
            }
        }

        cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory personFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory();
        Person person = personFactory.createPerson();

        person.setAdditionalDegree(colmanFutureOwner.getAdditionalDegree());
        person.setBirthDate(ConverterUtil.toXMLGregorianCalendar(colmanFutureOwner.getBirthDate()));
        person.setDegree(colmanFutureOwner.getDegree());
        person.setForename(colmanFutureOwner.getForename());
        // Gender is always printed as an empty string for future owners.
        person.setGender("");
        person.setPersonalId(colmanFutureOwner.getPersonalId());
        person.setSurname(colmanFutureOwner.getSurname());

        if (colmanFutureOwner.getPermanentPostalAddress() != null) {
            Address permAddress = personFactory.createAddress();
            permAddress.setBuildingNumber(colmanFutureOwner.getPermanentPostalAddress().getBuildingNumber());
            permAddress.setCity(colmanFutureOwner.getPermanentPostalAddress().getCity());
            permAddress.setCountry(colmanFutureOwner.getPermanentPostalAddress().getCountry());
            permAddress.setRegistryBuildingNumber(colmanFutureOwner.getPermanentPostalAddress()
                    .getRegistryBuildingNumber());
            permAddress.setStreet(colmanFutureOwner.getPermanentPostalAddress().getStreet());
            String zipCode = colmanFutureOwner.getPermanentPostalAddress().getZipCode();
            if (zipCode == null) {
                zipCode = "";
            }
            permAddress.setZipCode(zipCode);
            person.setPermanentAddress(permAddress);
        }

        // The contact address is printed only when it has at least one filled field and differs
        // from the permanent address by equals.
        if (colmanFutureOwner.getContactPostalAddress() != null
                && !isPostalAddressEmpty(colmanFutureOwner.getContactPostalAddress())
                && !colmanFutureOwner.getContactPostalAddress().equals(colmanFutureOwner.getPermanentPostalAddress())) {
            Address contactAddress = personFactory.createAddress();
            contactAddress.setBuildingNumber(colmanFutureOwner.getContactPostalAddress().getBuildingNumber());
            contactAddress.setCity(colmanFutureOwner.getContactPostalAddress().getCity());
            contactAddress.setCountry(colmanFutureOwner.getContactPostalAddress().getCountry());
            contactAddress
                    .setRegistryBuildingNumber(colmanFutureOwner.getContactPostalAddress().getRegistryBuildingNumber());
            contactAddress.setStreet(colmanFutureOwner.getContactPostalAddress().getStreet());
            String zipCode = colmanFutureOwner.getContactPostalAddress().getZipCode();
            if (zipCode == null) {
                zipCode = "";
            }
            contactAddress.setZipCode(zipCode);
            person.setPostalAddress(contactAddress);
        }

        futureOwner.setPerson(person);

        return futureOwner;
    }

    /**
     * True only when all six address fields are null or empty strings.
     */
    private Boolean isPostalAddressEmpty(PostalAddress postalAddress) {
        Boolean returnValue = true;
        returnValue = returnValue & (postalAddress.getBuildingNumber() == null || "".equals(postalAddress.getBuildingNumber()));
        returnValue = returnValue & (postalAddress.getCity() == null || "".equals(postalAddress.getCity()));
        returnValue = returnValue & (postalAddress.getCountry() == null || "".equals(postalAddress.getCountry()));
        returnValue = returnValue & (postalAddress.getRegistryBuildingNumber() == null || "".equals(postalAddress.getRegistryBuildingNumber()));
        returnValue = returnValue & (postalAddress.getStreet() == null || "".equals(postalAddress.getStreet()));
        returnValue = returnValue & (postalAddress.getZipCode() == null || "".equals(postalAddress.getZipCode()));
        return returnValue;
    }


    /**
     * Converts one certificate for printing, keeping only its section "4" entries. It returns null
     * when there are none, and setPropCerts then leaves the certificate out.
     */
    private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.PropertyCertificate convertPropertyCertificate(
            PropertyCertificate propCertFrom) {
        cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.PropertyCertificate propCertTo = rootObjectFactory
                .createPropertyCertificate();

        boolean hasSectionC = false; // Zkontroluj existenci položky v PART == C. Pokud není, tak zrušit konverzi celého
                                     // BO
        if (propCertFrom.getId() != null) {
            // reload the certificate through the manager
            PropertyCertificateManager pcm = EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);
            // A persisted certificate, one with an id, is reloaded through the manager before its
            // entries are read.
            propCertFrom = pcm.getPropertyCertificate(propCertFrom);
        }

        for (PropertyCertificateEntry propCertEntryFrom : propCertFrom.getPropertyCertEntries()) {
            if ("4".equalsIgnoreCase(propCertEntryFrom.getSection())) {
                cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.PropertyCertificateEntry propCertEntryTo = convertPropertyCertificateEntry(propCertEntryFrom);
                propCertTo.getPropertyCertificateEntry().add(propCertEntryTo);
                hasSectionC = true;
            }
        }

        if (!hasSectionC) {
            return null;
        }
        propCertTo.setCadastreTerritory(propCertFrom.getCadastreTerritory());
        // An unparsable or null certificate number prints as 0.
        try {
            propCertTo.setOwnershipCertificateNumber(Integer.parseInt(propCertFrom.getOwnershipCertificateNumber()));
        } catch (NumberFormatException nfe) {
            propCertTo.setOwnershipCertificateNumber(0);
        }
        Date ocod = propCertFrom.getOwnershipCertOriginDate();
        propCertTo.setOwnershipCertOriginDate(ConverterUtil.toXMLGregorianCalendar(ocod));
        // The origin type goes through the CBCOL_PcOrigin code base; the territory is copied
        // without mapping.
        propCertTo.setOwnershipCertOriginType(getCdmMappedValue("CBCOL_PcOrigin",
                propCertFrom.getOwnershipCertOriginType()));

        return propCertTo;
    }

    /**
     * The document type, legal relationship and section codes are mapped through their code bases;
     * description and procedure are copied as they are.
     */
    private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.PropertyCertificateEntry convertPropertyCertificateEntry(
            PropertyCertificateEntry propCertEntryFrom) {
        cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.PropertyCertificateEntry propCertEntryTo = rootObjectFactory
                .createPropertyCertificateEntry();

        propCertEntryTo.setDescription(propCertEntryFrom.getDescription());
        propCertEntryTo.setDocumentType(getCdmMappedValue("CBCOL_CadastreDocumentType",
                propCertEntryFrom.getDocumentType()));
        propCertEntryTo.setLegalRelationship(getCdmMappedValue("CBCOL_CadastreLegalRelType",
                propCertEntryFrom.getLegalRelationship()));
        propCertEntryTo.setProcedure(propCertEntryFrom.getProcedure());
        propCertEntryTo.setSection(getCdmMappedValue("CBCOL_PcPart", propCertEntryFrom.getSection()));

        return propCertEntryTo;
    }

    /**
     * Creates the penalty element if the target has none yet, then copies amount, currency and
     * percent from the document.
     */
    private void setPenalty(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement crepa) {
        if (crepa.getPenalty() == null) { // pokud u kolaterálu nemáme žádné sankce
            cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory pdof = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
            crepa.setPenalty(pdof.createPenaltyDefinition());
        }
        // A NumberFormatException while setting the amount prints a zero amount.
        try {
            crepa.getPenalty().setAmount(colmanDocument.getPrnPenaltyAmount());
        } catch (NumberFormatException nfe) {
            crepa.getPenalty().setAmount(BigDecimal.ZERO);
        }
        crepa.getPenalty().setCurrency(
                getCdmMappedValue("CBCOL_Currency", colmanDocument.getPrnPenaltyCurrency()));
        // The stored percent is multiplied by ONE_HUNDRED; a null percent stays null.
        crepa.getPenalty().setPercent(
                colmanDocument.getPrnPenaltyPercent() == null ? null : colmanDocument.getPrnPenaltyPercent()
                        .multiply(ONE_HUNDRED));
    }

    /**
     * Expands collateral provider roles for printing. Roles without an sjm partner are kept as
     * they are. A partner who appears in two or more joint roles is printed once on their own
     * instead of through the joint roles. Example: joint roles (A,B) and (A,C) give single roles
     * A, B and C.
     */
    private List<PartnerRole> setCollateralProviders(InternalDocument colmanDocument,
            CorpRealEstatePledgeAgreement crepa, List<PartnerRole> partnerRoles, List<PartnerRole> debtorList) {
        // An empty input is returned as the same list object, so the caller's later additions go
        // into that list.
        if (partnerRoles.size() == 0) {
            return partnerRoles;
        }
        partnerRoles = new ArrayList<>(partnerRoles);
        List<PartnerRole> newPartnerRoles = new ArrayList<>(partnerRoles.size());
        Map<Partner, Integer> partnerCount = new HashMap<>();
        // First pass: a role without an sjm partner is kept and its partner marked with count 2.
        // Joint roles met later then never reach exactly 2 for that partner, so no second single
        // role is made for them.
        Iterator<PartnerRole> partnerRolesIt = partnerRoles.iterator();
        while (partnerRolesIt.hasNext()) {
            PartnerRole partnerRole = partnerRolesIt.next();
            if (partnerRole.getSjmPartner() == null) {
                partnerCount.put(partnerRole.getPartner(), 2);
                newPartnerRoles.add(partnerRole);
                partnerRolesIt.remove();
            }
        }
        // Second pass counts each partner across the remaining joint roles. When a count first
        // reaches exactly 2, a new single-partner role is added once; later occurrences push the
        // count past 2 and add nothing.
        partnerRolesIt = partnerRoles.iterator();
        while (partnerRolesIt.hasNext()) {
            PartnerRole partnerRole = partnerRolesIt.next();
            Integer partnerI = partnerCount.get(partnerRole.getPartner());
            if (partnerI == null) {
                partnerI = 0;
            }
            partnerI = partnerI + 1;
            Integer sjmPartnerI = partnerCount.get(partnerRole.getSjmPartner());
            if (sjmPartnerI == null) {
                sjmPartnerI = 0;
            }
            sjmPartnerI = sjmPartnerI + 1;

            partnerCount.put(partnerRole.getPartner(), partnerI);
            partnerCount.put(partnerRole.getSjmPartner(), sjmPartnerI);
            if (partnerI == 2) {
                PartnerRole newPartnerRole = new PartnerRole();
                newPartnerRole.setPartner(partnerRole.getPartner());
                newPartnerRoles.add(newPartnerRole);
            }
            if (sjmPartnerI == 2) {
                PartnerRole newPartnerRole = new PartnerRole();
                newPartnerRole.setPartner(partnerRole.getSjmPartner());
                newPartnerRoles.add(newPartnerRole);
            }
        }
        // Third pass: a joint role whose two partners both stay below 2 is kept as is. If only one
        // of them is below 2, a single role for that one is added. If both are at 2 or more, the
        // role is dropped because both already appear alone.
        partnerRolesIt = partnerRoles.iterator();
        while (partnerRolesIt.hasNext()) {
            PartnerRole partnerRole = partnerRolesIt.next();
            Integer partnerI = partnerCount.get(partnerRole.getPartner());
            if (partnerI == null) {
                partnerI = 0;
            }
            Integer sjmPartnerI = partnerCount.get(partnerRole.getSjmPartner());
            if (sjmPartnerI == null) {
                sjmPartnerI = 0;
            }
            if (partnerI < 2) {
                if (sjmPartnerI < 2) {
                    newPartnerRoles.add(partnerRole);
                } else { // Tady už je manžel zvlášť.
                     // vytvoří roli partnera pouze pro partnera
                    PartnerRole newPartnerRole = new PartnerRole();
                    newPartnerRole.setPartner(partnerRole.getPartner());
                    newPartnerRoles.add(newPartnerRole);
                }
            } else if (sjmPartnerI < 2) {
                // pouze pro manžela
                PartnerRole newPartnerRole = new PartnerRole();
                newPartnerRole.setPartner(partnerRole.getSjmPartner());
                newPartnerRoles.add(newPartnerRole);
            }
        }
        // Output order is by cluid, whatever the input order was.
        PartnerRoleComparatorByCluid partnerRoleComparator = new PartnerRoleComparatorByCluid();
        Collections.sort(newPartnerRoles, partnerRoleComparator);

        // Agreement mode prints only providers that are neither a main debtor nor a person whose
        // self-employer is a main debtor. The first loop resets the section to an empty element
        // whenever some provider differs from some debtor.
        if (isAgreementDocument) {
            for (PartnerRole mainDebtor : debtorList) {
                Partner debtor = EntityUtil.unproxy(mainDebtor.getPartner());
                for (PartnerRole partnerRole : newPartnerRoles) {
                    Partner partner = EntityUtil.unproxy(partnerRole.getPartner());
                    if (partner instanceof cz.talberia.colman.model.partner.Person) {
                        Organization selfEmployer =
                                EntityUtil.unproxy(((cz.talberia.colman.model.partner.Person) partner)
                                        .getSelfEmployer());
                        if (selfEmployer != null && selfEmployer.equals(debtor)) {
                            continue;
                        }

                    }
                    if (!partner.equals(debtor)) {
                        crepa.setCollateralProviders(rootObjectFactory.createCollateralProviders());
                        crepa.getCollateralProviders().getCollateralProvider();
                    }
                }
            }
            for (PartnerRole partnerRole : newPartnerRoles) {
                Partner partner = EntityUtil.unproxy(partnerRole.getPartner());
                boolean isDebtor = false;
                for (PartnerRole mainDebtor : debtorList) {
                    Partner debtor = EntityUtil.unproxy(mainDebtor.getPartner());
                    if (partner instanceof cz.talberia.colman.model.partner.Person) {
                        Organization selfEmployer =
                                EntityUtil.unproxy(((cz.talberia.colman.model.partner.Person) partner)
                                        .getSelfEmployer());
                        if (selfEmployer != null && selfEmployer.equals(debtor)) {
                            isDebtor = true;
                            break;
                        }

                    }
                    if (partner.equals(debtor)) {
                        isDebtor = true;
                        break;
                    }
                }
                // With no debtors nothing is added here; the branch below then prints every role.
                if (!isDebtor && !debtorList.isEmpty()) {
                    addCollateralProvider(colmanDocument, crepa, partnerRole);
                }
            }
        }

        // Non-agreement documents, and agreement documents without main debtors, get a fresh
        // section listing every expanded role.
        if (debtorList.size() == 0 || !isAgreementDocument) {
            crepa.setCollateralProviders(rootObjectFactory.createCollateralProviders());
            crepa.getCollateralProviders().getCollateralProvider();
            for (PartnerRole partnerRole : newPartnerRoles) {
                addCollateralProvider(colmanDocument, crepa, partnerRole);
            }
        }
        return newPartnerRoles;
    }

    /**
     * Converts the role with code "PZ". The role's organisation can mark the whole agreement as
     * subject to the contract register when the document lists collateralProvider as relevant.
     */
    private void addCollateralProvider(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement crepa,
            PartnerRole partnerRole) {

        cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner = partnerConverter.convert(
                partnerRole, "PZ");

        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
            checkContractRegister(partner, crepa);
        }
        crepa.getCollateralProviders().getCollateralProvider().add(partner);
    }

    /**
     * Builds the client section. Non-agreement documents validate and print every client.
     */
    private void setClients(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement crepa,
            List<PartnerRole> partnerRoles, List<PartnerRole> collateralProviderList) {
        if (!isAgreementDocument) {
            validateMandatoryMultipleClient(partnerRoles);
            crepa.setClients(rootObjectFactory.createClients());
            for (PartnerRole partnerRole : partnerRoles) {
                setClient(colmanDocument, crepa, partnerRole);
            }
        } else {
            // kazdy klient pro kol. provider se zobrazi zvlast
            crepa.setClients(rootObjectFactory.createClients());
            // Agreement documents print a client for each provider whose partner equals that
            // client, or whose self-employer organisation equals it. One client can therefore be
            // printed several times, once per matching provider, or twice for a single provider
            // matching both ways.
            for (PartnerRole provider : collateralProviderList) {
                Partner providerPartner = EntityUtil.unproxy(provider.getPartner());
                for (PartnerRole partnerRole : partnerRoles) {
                    Partner debtor = EntityUtil.unproxy(partnerRole.getPartner());
                    if (providerPartner instanceof cz.talberia.colman.model.partner.Person) {
                        Organization selfEmployer =
                                EntityUtil
                                        .unproxy(((cz.talberia.colman.model.partner.Person) providerPartner)
                                                .getSelfEmployer());
                        if (selfEmployer != null && selfEmployer.equals(debtor)) {
                            setClient(colmanDocument, crepa, partnerRole);
                        }

                    }
                    if (providerPartner.equals(debtor)) {
                        setClient(colmanDocument, crepa, partnerRole);
                    }
                }
                crepa.getClients().getClient();
            }
        }
    }

    /**
     * Converts the role with code "CL" and applies the contract register check when "client" is
     * among the relevant roles.
     */
    private void setClient(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement crepa,
            PartnerRole partnerRole) {
        cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner = partnerConverter.convert(
                partnerRole, "CL");

        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
            checkContractRegister(partner, crepa);
        }
        crepa.getClients().getClient().add(partner);
    }

    /**
     * Creates the section only when validateOptionalCoDebtor returns true. Each co-debtor is
     * converted with code "CB" and checked against the contract register when "coDebtor" is
     * relevant.
     */
    private void setCoDebtors(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement crepa,
            List<PartnerRole> partnerRoles) {
        if (validateOptionalCoDebtor(partnerRoles)) {
            crepa.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner = partnerConverter
                        .convert(partnerRole, "CB");
                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
                    checkContractRegister(partner, crepa);
                }
                crepa.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    /**
     * Prints secured loans only when validateSecuredLoans accepts the collateral. Items are sorted
     * by loan type, then by agreement number. Sums keep container order.
     */
    private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
            ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
            CorpRealEstatePledgeAgreement crepa, Collateral collateral) {
        if (validateSecuredLoans(collateral, true)) {
            crepa.setLoans(securedLoansObjectFactory.createLoans());

            List<PrnSecuredLoanItem> itemList = new ArrayList<>(collateral.getPrnSecLoansContainer().getItems());
            Collections.sort(itemList, new MultipleComparator<PrnSecuredLoanItem>(
                    new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
            for (PrnSecuredLoanItem item : itemList) {
                // A null deleted flag counts as not deleted, for items and for sums alike.
                if (item.isDeleted() == null || !item.isDeleted()) {
                    crepa.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
                }
            }

            for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
                if (sum.isDeleted() == null || !sum.isDeleted()) {
                    crepa.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
                }
            }

            // The two validity dates come from different places: the loans container and the
            // collateral itself.
            crepa.getLoans().setValidToForFutureReceivables(
                    ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
            crepa.getLoans().setValidToForOtherFutureRec(
                    ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));

        }
    }

    /**
     * Builds the signature keys as pairs of a role class and a code. When signature validation
     * fails, the list stays empty.
     */
    private void setSignatures(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument,
            List<PartnerRole> collateralProvidersList) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(RealEstatePledger.class, "PZ"));
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
            // CLCD0112 also signs for partner loan roles, which matches the main debtors appended
            // to the provider list in convert.
            if ("CLCD0112".equals(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
                signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(PartnerLoanRole.class, "PZ"));
            }
        }
        // no signature keys and non-registered real estate signatures hidden -> reset signatures instead of converting
        if (signatureKeys.size() <= 0 && isHideNonRegdRESignatures(colmanDocument)) {
            ColmanSignatureToSignatureConverter.resetSignatures(colmanDocument);
        } else {
            // Converts signatures even when the key list is empty, as long as non-registered real
            // estate signatures are not hidden.
            crepa.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument,
                    printingTemplateDefinition, signatureKeys, collateralProvidersList));
        }
    }

    /**
     * Collects every pledger with a partner from all containers, deleted ones included, so a
     * pledger linked in two containers is added twice.
     */
    @Override
    protected void addCollateralProviders(List<PartnerRole> partners, InternalDocument document,
            Collateral collateral) {
        for (PrnRealEstatePledgeContainer container : document.getPrnRealEstatePledgeContainers()) {
            for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                Partner partner = pledger.getPartner();
                if (partner == null) {
                    continue;
                }
                partners.add(pledger);
            }
        }

        // Falls back to the base class only when no pledger was found and the template does not
        // allow an empty real estate list.
        if (partners.size() == 0 && !isEmptyRealEstateListAllowed(document)) {
            super.addCollateralProviders(partners, document, collateral);
        }
    }

    /**
     * A missing definition, or a null flag, means an empty real estate list is not allowed.
     */
    private boolean isEmptyRealEstateListAllowed(InternalDocument document) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(document);
        if (printingTemplateDefinition == null) {
            return false;
        } else {
            return (printingTemplateDefinition.getEmptyRealEstateListAllowed() != null && printingTemplateDefinition
                    .getEmptyRealEstateListAllowed());
        }
    }

    /**
     * A missing definition, or a null flag, means non-registered real estate signatures are shown.
     */
    private boolean isHideNonRegdRESignatures(InternalDocument document) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(document);
        if (printingTemplateDefinition == null) {
            return false;
        } else {
            return (printingTemplateDefinition.getHideNonRegisteredRESignatures() != null && printingTemplateDefinition
                    .getHideNonRegisteredRESignatures());
        }
    }

    /**
     * Orders blocks by cadastre territory string. Both the blocks and the territory values go
     * through NullAwareComparator, so null territories are accepted.
     */
    private static class CadastreTerritoryComparator extends NullAwareComparator<RealEstateCadastreBlock> {

        public CadastreTerritoryComparator() {
            super(new Comparator<RealEstateCadastreBlock>() {
                Comparator<String> comparator = new NullAwareComparator<String>(new SelfComparator<String>());

                @Override
                public int compare(RealEstateCadastreBlock o1, RealEstateCadastreBlock o2) {
                    String t1 = o1.getCadastreTerritory();
                    String t2 = o2.getCadastreTerritory();
                    return comparator.compare(t1, t2);
                }

            });
        }

    }

    /**
     * Reverses another comparator by negating its result; used to print larger pledge fractions
     * first.
     */
    private static class InverseComparator<T> implements Comparator<T> {
        private Comparator<T> comparator;

        InverseComparator(Comparator<T> comparator) {
            this.comparator = comparator;
        }

        @Override
        public int compare(T o1, T o2) {
            return -comparator.compare(o1, o2);
        }

    }

    /**
     * Orders real estate items first by the declaration order of RealEstateAssetItemSortType, then
     * by keys specific to each kind. Non-registered and other items compare equal, so the stable
     * Collections.sort keeps their input order.
     */
    private static class RealEstateListSorter implements Comparator<RealEstate> {

        /**
         * Cadastre numbers are strings; this compares numeric ones by value, so "9" sorts before
         * "10".
         */
        private Comparator<String> numberComparator = new NullAwareComparator<String>(new NumberAsStringComparator());
        private Comparator<Integer> integerComparator = new SelfComparator<Integer>();

        RealEstateListSorter() {}

        @Override
        public int compare(RealEstate o1, RealEstate o2) {

            int c;

            RealEstateAssetItemSortType type1 = getSortType(o1);
            RealEstateAssetItemSortType type2 = getSortType(o2);

            if (type1.ordinal() < type2.ordinal()) {
                return -1;
            } else if (type1.ordinal() > type2.ordinal()) {
                return 1;
            }

            // type1 == type2
            switch (type1) {
                // Buildings are compared by the first lot of their first cadastre block. The same
                // lot object, or no lot on both sides, compares equal; a building without a lot
                // sorts after one with a lot.
                case ALL_OTHER_BUILDINGS: {
                    BuildingLot buildingLot1 = getLotFor(o1.getBuilding());
                    BuildingLot buildingLot2 = getLotFor(o2.getBuilding());
                    if (buildingLot1 == buildingLot2) {
                        return 0;
                    } else if (buildingLot1 == null) {
                        return 1;
                    } else if (buildingLot2 == null) {
                        return -1;
                    }
                    c = numberComparator.compare(buildingLot1.getCadastreLotNumberMain(),
                            buildingLot2.getCadastreLotNumberMain());
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(buildingLot1.getCadastreLotNumberAdditional(),
                            buildingLot2.getCadastreLotNumberAdditional());
                    if (c != 0)
                        return c;

                    break;
                }

                // Lots are compared by main number, then by additional number.
                case ALL_REMAINING_LOTS: {
                    Lot lot1 = o1.getLot();
                    Lot lot2 = o2.getLot();
                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(),
                            lot2.getCadastreLotNumberAdditional());
                    if (c != 0)
                        return c;

                    break;
                }

                // Buildings of type "1" or "2" are compared only by their cadastre building
                // number.
                case BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER: {
                    c = numberComparator.compare(o1.getBuilding().getCadastreBuildingNumber(), o2.getBuilding()
                            .getCadastreBuildingNumber());
                    if (c != 0)
                        return c;
                    break;
                }

                case BUILDING_UNITS: {
                    c = numberComparator.compare(o1.getBuildingUnit().getCadastreBuildingUnitNumber(), o2
                            .getBuildingUnit().getCadastreBuildingUnitNumber());
                    if (c != 0)
                        return c;
                    break;
                }

                // Construction rights are compared by their first lot, with the same null handling
                // as buildings.
                case CONSTRUCTION_RIGHTS: {
                    ConstructionRightLot constructionRightLot1 = getLotFor(o1.getConstructionRight());
                    ConstructionRightLot constructionRightLot2 = getLotFor(o2.getConstructionRight());
                    if (constructionRightLot1 == constructionRightLot2) {
                        return 0;
                    } else if (constructionRightLot1 == null) {
                        return 1;
                    } else if (constructionRightLot2 == null) {
                        return -1;
                    }
                    c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberMain(),
                            constructionRightLot2.getCadastreLotNumberMain());
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberAdditional(),
                            constructionRightLot2.getCadastreLotNumberAdditional());
                    if (c != 0)
                        return c;
                    break;
                }

                case LOTS_IN_CADASTRE_BUILDING_LOTS: {
                    Lot lot1 = o1.getLot();
                    Lot lot2 = o2.getLot();
                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(),
                            lot2.getCadastreLotNumberAdditional());
                    if (c != 0)
                        return c;
                    break;
                }

                case LOTS_IN_CADASTRE_LAND_LOTS: {
                    Lot lot1 = o1.getLot();
                    Lot lot2 = o2.getLot();
                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(),
                            lot2.getCadastreLotNumberAdditional());
                    if (c != 0)
                        return c;
                    break;
                }

                // Lots in simplified evidence are ranked by origin first, then by main and
                // additional number.
                case LOTS_IN_SIMPLIFIED_EVIDENCE: {
                    Lot lot1 = o1.getLot();
                    Lot lot2 = o2.getLot();
                    int origin1 = convertCadastreLotOrigin(lot1.getLotSimlifiedEvidence().getCadastreLotOrigin());
                    int origin2 = convertCadastreLotOrigin(lot2.getLotSimlifiedEvidence().getCadastreLotOrigin());
                    c = integerComparator.compare(origin1, origin2);
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0)
                        return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(),
                            lot2.getCadastreLotNumberAdditional());
                    if (c != 0)
                        return c;
                    break;
                }

                case NON_REGISTERED_REAL_ESTATES:
                case OTHER:
                default:
                    return 0;
            }

            return 0;
        }

        /**
         * Origin rank: "LC" is 1, "RP" is 2, "RER" is 3, and null or anything else is 4.
         */
        private int convertCadastreLotOrigin(String cadastreLotOrigin) {

            if (cadastreLotOrigin == null) {
                return 4;
            }

            if (cadastreLotOrigin.equals("LC")) {
                return 1;
            } else if (cadastreLotOrigin.equals("RP")) {
                return 2;
            } else if (cadastreLotOrigin.equals("RER")) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * Returns the first lot of the construction right, or null when it has none.
         */
        private ConstructionRightLot getLotFor(ConstructionRight constructionRight) {
            for (ConstructionRightLot lot : constructionRight.getLots().getLot()) {
                return lot;
            }
            return null;
        }

        /**
         * Returns the first lot of the first building cadastre block that has one, or null.
         */
        private BuildingLot getLotFor(Building building) {
            for (BuildingCadastreBlock cadastreBlock : building.getCadastreBlocks().getCadastreBlock()) {
                for (BuildingLot lot : cadastreBlock.getLot()) {
                    return lot;
                }
            }
            return null;
        }

        /**
         * Lots are checked before buildings, construction rights, units and non-registered items,
         * so an item carrying several of these gets the first kind that matches.
         */
        private RealEstateAssetItemSortType getSortType(RealEstate realEstate) {
            if (realEstate.getLot() != null) {
                {
                    // Evidence type "PKN" with numbering type "1" or "2" picks the two cadastre
                    // lot kinds. Other PKN lots fall through to the simplified evidence check.
                    String cadastreLotEvidenceType = realEstate.getLot().getCadastreLotEvidenceType();
                    if (cadastreLotEvidenceType != null && cadastreLotEvidenceType.equals("PKN")) {
                        String cadastreLotNumberingType = realEstate.getLot().getCadastreLotNumberingType();
                        if (cadastreLotNumberingType != null) {
                            if (cadastreLotNumberingType.equals("1")) {
                                return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_BUILDING_LOTS;
                            } else if (cadastreLotNumberingType.equals("2")) {
                                return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_LAND_LOTS;
                            }
                        }
                    }
                }
                {
                    if (realEstate.getLot().getLotSimlifiedEvidence() != null) {
                        return RealEstateAssetItemSortType.LOTS_IN_SIMPLIFIED_EVIDENCE;
                    }
                }

                return RealEstateAssetItemSortType.ALL_REMAINING_LOTS;
            } else if (realEstate.getBuilding() != null) {
                // Building types "1" and "2" share one kind; any other or null type goes to
                // ALL_OTHER_BUILDINGS.
                if (realEstate.getBuilding().getCadastreBuildingType() != null) {
                    if (realEstate.getBuilding().getCadastreBuildingType().equals("1")) {
                        return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER;
                    } else if (realEstate.getBuilding().getCadastreBuildingType().equals("2")) {
                        return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER;
                    }
                }
                return RealEstateAssetItemSortType.ALL_OTHER_BUILDINGS;
            } else if (realEstate.getConstructionRight() != null) {
                return RealEstateAssetItemSortType.CONSTRUCTION_RIGHTS;
            } else if (realEstate.getBuildingUnit() != null) {
                return RealEstateAssetItemSortType.BUILDING_UNITS;
            } else if (realEstate.getNonRegistredRealEstate() != null) {
                return RealEstateAssetItemSortType.NON_REGISTERED_REAL_ESTATES;
            } else {
                return RealEstateAssetItemSortType.OTHER;
            }
        }

        /**
         * The declaration order is the print order, since the comparator compares ordinals.
         */
        private enum RealEstateAssetItemSortType {
            LOTS_IN_CADASTRE_BUILDING_LOTS, LOTS_IN_CADASTRE_LAND_LOTS, LOTS_IN_SIMPLIFIED_EVIDENCE, BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER, ALL_OTHER_BUILDINGS, ALL_REMAINING_LOTS, CONSTRUCTION_RIGHTS, BUILDING_UNITS, NON_REGISTERED_REAL_ESTATES, OTHER,
        }
    }

    /**
     * Compares strings as numbers where possible. Two numbers compare by BigDecimal value. A
     * number sorts after a non-number. Two non-numbers compare as strings. For example, "abc"
     * comes before "5", and "5" before "12".
     */
    private static class NumberAsStringComparator implements Comparator<String> {
        private Comparator<String> stringComparator = new SelfComparator<String>();
        private Comparator<BigDecimal> bigDecimalComparator = new SelfComparator<BigDecimal>();

        @Override
        public int compare(String o1, String o2) {

            BigDecimal d1;
            BigDecimal d2;

            d1 = null;
            d2 = null;

            // A string that is not a number leaves the value null instead of failing.
            try {
                d1 = new BigDecimal(o1);
            } catch (NumberFormatException n) {
            }

            try {
                d2 = new BigDecimal(o2);
            } catch (NumberFormatException n) {
            }

            if (d1 != null) {
                if (d2 != null)
                    return bigDecimalComparator.compare(d1, d2);
                else
                    return 1;
            } else {
                if (d2 != null)
                    return -1;
                else
                    return stringComparator.compare(o1, o2);
            }

        }
    }

    /**
     * The flag only ever goes from false to true: once one partner's organisation is subject to
     * the contract register, later partners do not reset it. A partner without an organisation, or
     * with a null flag, counts as not subject.
     */
    private void checkContractRegister(
            cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner,
            CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement) {
        if (!corpRealEstatePledgeAgreement.isSubjectToContractRegister()) {
            boolean isSubjectToContractRegister = partner.getOrganisation() != null
                    && partner.getOrganisation().isSubjectToContractRegister() != null
                    && partner.getOrganisation().isSubjectToContractRegister();
            corpRealEstatePledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }
    }
}
