/*
 * Converts an internal pledge document into a CorpRealEstatePledgeAgreement printout object. It
 * fills the parties, flags, current contract, bank address, property certificates, cadastre blocks
 * of pledged real estate, loans, penalty and signatures in turn. Most of the work is in
 * setCadastreBlocks. For each live pledge container it groups asset items that have the same
 * pledgers with the same normalised shares. It then splits each group into one block per cadastre
 * territory and sorts the items with RealEstateListSorter. The reduced collateral provider list
 * built early in convert is the list later handed to the signature conversion, so those two steps
 * must keep their order.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.Building;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ConstructionRightLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.Lot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstateCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstateCadastreBlockP;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstatePledgeShare;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstatePledgeShareBlock;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.CorpRealEstatePledgeAgreement;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.util.ColmanFraction;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the object factories, the partner converter and the code list manager that
 * all conversion methods share, so a conversion reuses these fields rather than creating them per
 * call.
 */
public class ColmanDocumentToCorpRealEstatePledgeAgreementConverter extends TemplateConverter implements
        InterfaceConverter<InternalDocument, CorpRealEstatePledgeAgreement> {

    /**
     * Used only to warn when an asset item placed in a share block has no property certificate.
     */
    private static final Logger logger = LoggerFactory.getLogger(ColmanDocumentToCorpRealEstatePledgeAgreementConverter.class);

    /**
     * Separate factories are kept because the output types come from several packages: the
     * agreement root, real-estate blocks, secured loans and cadastre fraction strings.
     */
    private final ObjectFactory rootObjectFactory = new ObjectFactory();

    private final cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ObjectFactory realEstateObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ObjectFactory();

    private final cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();

    private final cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory stringObjectFactory = new cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory();

    /**
     * Built with this converter as its argument; it produces the party elements for collateral
     * providers, clients and co-debtors, and the pledger lists inside pledge shares.
     */
    private final ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

    /**
     * Looked up through EJBHelper when the converter is constructed; initCadastreBlockFromOther
     * uses it to read the territory and city code elements.
     */
    private final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);

    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        // Untyped entry point that forwards to the typed convert, so both entry points give the
        // same result.
        return convert(colmanDocument);
    }

    @Override
    public CorpRealEstatePledgeAgreement convert(InternalDocument colmanDocument) {
        // A new root object is created on every call and filled in place by the two-argument
        // convert.
        CorpRealEstatePledgeAgreement crepa = rootObjectFactory.createCorpRealEstatePledgeAgreement();
        convert(colmanDocument, crepa);
        return crepa;
    }

    @Override
    public void convert(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement) {
        // A document without collateral cannot be printed, so the conversion fails before any
        // field is written.
        Collateral collateral = getDocumentCollateral(colmanDocument);
        if (collateral == null) {
            throw new ValidationException("cscollateral/missingCollateral", false);
        }
        // The helper returns three lists by position: index 0 holds the collateral providers,
        // index 1 the clients and index 2 the co-debtors.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];

        corpRealEstatePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());

        // The returned list can differ from the input: SJM pairs are split into single partners
        // where a partner repeats. It is this list, not the raw one, that setSignatures receives.
        List<PartnerRole> newCollateralProviderList = setCollateralProviders(corpRealEstatePledgeAgreement,
                collateralProviderList);
        setClients(corpRealEstatePledgeAgreement, clientList);
        setCoDebtors(corpRealEstatePledgeAgreement, coDebtorList);

        corpRealEstatePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

        // A null Boolean in the document counts as false, so the flag is never left unset.
        corpRealEstatePledgeAgreement.setInsuranceRequired(colmanDocument.getPrnAssetInsuranceRequired() != null && colmanDocument.getPrnAssetInsuranceRequired());

        // False when the pledge share container is absent or its flag is null; the cadastre ban
        // inscription flag below follows the same rule.
        corpRealEstatePledgeAgreement.setBansPledge(collateral.getPrnREItemPledgeShareContainer() != null && collateral.getPrnREItemPledgeShareContainer().getBansPledge() != null && collateral.getPrnREItemPledgeShareContainer().getBansPledge());

        corpRealEstatePledgeAgreement.setEvidenceNumber(colmanDocument.getEvidenceNumber());

        corpRealEstatePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());

        corpRealEstatePledgeAgreement.setCadastreBanInscription(collateral.getPrnREItemPledgeShareContainer() != null && collateral.getPrnREItemPledgeShareContainer().getCadastreBanInscription() != null && collateral.getPrnREItemPledgeShareContainer().getCadastreBanInscription());

        setCurrentContract(corpRealEstatePledgeAgreement, colmanDocument);

        ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
        corpRealEstatePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

        setPropCerts(corpRealEstatePledgeAgreement, colmanDocument);

        setCadastreBlocks(corpRealEstatePledgeAgreement, colmanDocument, clientList, coDebtorList);

        // Secured loans are written only for this one template id; other templates never get a
        // loans element from this converter.
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
        if ("CLCD0114".equals(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
            ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
            ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
            setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpRealEstatePledgeAgreement, collateral);
        }

        setPenalty(colmanDocument, corpRealEstatePledgeAgreement);

        // Runs after the providers have been reduced, because convertSignatures is given
        // newCollateralProviderList.
        setSignatures(corpRealEstatePledgeAgreement, colmanDocument, newCollateralProviderList);

        if (!(collateral instanceof CollateralFunctionalUnit) && !isEmptyRealEstateListAllowed(colmanDocument)) {
            // real estate pledgers are mandatory unless the collateral is a functional unit or an empty list is allowed
            validateMandatoryMultipleCollateralProvider(collateralProviderList);
        }
    }

    private void setCurrentContract(CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement, InternalDocument colmanDocument) {

        // When all three current-contract fields are null, the currentContract element is left out
        // entirely. Once any one is set, a missing name or number is written as an empty string,
        // and the date is converted as it is.
        if (colmanDocument.getPrnCurrentContractName() == null && colmanDocument.getPrnCurrentContractAgreementNumber() == null && colmanDocument.getPrnCurrentContractSignatureDate() == null) {
            return;
        }
        corpRealEstatePledgeAgreement.setCurrentContract(rootObjectFactory.createCurrentContract());
        corpRealEstatePledgeAgreement.getCurrentContract().setContractName(colmanDocument.getPrnCurrentContractName() == null ? "" : colmanDocument.getPrnCurrentContractName());
        corpRealEstatePledgeAgreement.getCurrentContract().setContractNumber(colmanDocument.getPrnCurrentContractAgreementNumber() == null ? "" : colmanDocument.getPrnCurrentContractAgreementNumber());
        corpRealEstatePledgeAgreement.getCurrentContract().setSignatureDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
    }

    /**
     * Code base ids passed to getCdmMappedValue to map the stored cadastre codes to their printout
     * values.
     */
    private static final String CBCOL_CADASTRE_TERRITORY = "CBCOL_CadastreTerritory";

    private static final String CBCOL_COUNTY = "CBCOL_County";

    private static final String CBCOL_CADASTRE_CITY = "CBCOL_CadastreCity";

    private static final String CBCOL_CADASTRE_SITE = "CBCOL_CadastreSite";

    private static final String CBCOL_CADASTRE_CERTIFICATE_TYPE = "CBCOL_CadastreCertificateType";

    /**
     * Copies the header fields of a cadastre block from a property certificate, with the coded
     * values mapped through the code bases above. A null certificate leaves the block untouched.
     * Integer.parseInt throws NumberFormatException for both null and non-numeric text, so either
     * case writes ownership certificate number 0.
     */
    public void initCadastreBlockFromPropertyCertificate(RealEstateCadastreBlockP cadastreBlock, PropertyCertificate propertyCertificate) {

        if(propertyCertificate != null) {
            cadastreBlock.setCadastreCertificateType(getCdmMappedValue(CBCOL_CADASTRE_CERTIFICATE_TYPE,
                    propertyCertificate.getCadastreCertificateType()));
            cadastreBlock.setCadastreSite(getCdmMappedValue(CBCOL_CADASTRE_SITE, propertyCertificate.getCadastreSite()));
            cadastreBlock.setCadastreTerritory(getCdmMappedValue(CBCOL_CADASTRE_TERRITORY,
                    propertyCertificate.getCadastreTerritory()));

            cadastreBlock.setCity(getCdmMappedValue(CBCOL_CADASTRE_CITY, propertyCertificate.getCity()));

            cadastreBlock.setCounty(getCdmMappedValue(CBCOL_COUNTY, propertyCertificate.getCounty()));
            cadastreBlock.setNote(propertyCertificate.getNote());
            try {
                cadastreBlock.setOwnershipCertificateNumber(Integer.parseInt(propertyCertificate.getOwnershipCertificateNumber()));
            } catch (NumberFormatException nfe) {
                cadastreBlock.setOwnershipCertificateNumber(0);
            }

            Date date = propertyCertificate.getOwnershipCertValidityDate();
            cadastreBlock.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(date));
        }
    }

    /**
     * Fills a block that has no property certificate. It first sets the defaults, then the
     * territory, and then, if the code lists give them, the site, city, new civil code flag and
     * county. The county is reached through a chain: territory code element to city code element
     * to county. Each early return leaves the later fields at whatever the block already held.
     */
    public void initCadastreBlockFromOther(RealEstateCadastreBlock cadastreBlock, String cadastreTerritory, PrnRealEstatePledgeContainer container) {

        /*
         * default values for a block without a property certificate
         */
        cadastreBlock.setCadastreCertificateType(getCdmMappedValue(CBCOL_CADASTRE_CERTIFICATE_TYPE, "PART"));
        // Zero as the certificate number and today's date as the validity date stand in for the
        // missing certificate data.
        cadastreBlock.setOwnershipCertificateNumber(0);
        cadastreBlock.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(new Date()));

        /*
         * include data from the code lists
         */

        if(cadastreTerritory == null) {
            return;
        }

        cadastreBlock.setCadastreTerritory(getCdmMappedValue(CBCOL_CADASTRE_TERRITORY, cadastreTerritory));
        // The territory code element's description holds tagged value lists. getValuesForTag reads
        // these to find the city and site belonging to this territory.
        CodeElement cadastreTerritoryCodeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(
                "cscollateral/CBCOL_CadastreTerritory",
                cadastreTerritory);

        // A null description yields empty lists, so neither the site nor the city can be found and
        // the method returns after setting the territory.
        List<String> cadastreCityList = cadastreTerritoryCodeElement.getDescription() == null ? new ArrayList<String>():getValuesForTag(cadastreTerritoryCodeElement.getDescription(), "CBCOL_CadastreCity");
        List<String> cadastreSiteList = cadastreTerritoryCodeElement.getDescription() == null ? new ArrayList<String>():getValuesForTag(cadastreTerritoryCodeElement.getDescription(), "CBCOL_CadastreSite");
        // Only the first listed value is used. For a description with the site tag followed by
        // "S1,S2", the site is "S1".
        String cadastreSite = cadastreSiteList.size() > 0 ? cadastreSiteList.get(0) : null;
        // overwrite only if the code list provides a site
        if (cadastreSite != null) {
            cadastreBlock.setCadastreSite(getCdmMappedValue(CBCOL_CADASTRE_SITE, cadastreSite));
        }

        // Without a city there is no code element from which to read the county, so the county and
        // the new civil code flag stay unset.
        String cadastreCity = cadastreCityList.size() > 0 ? cadastreCityList.get(0) : null;
        if(cadastreCity == null) {
            return;
        }

        cadastreBlock.setCity(getCdmMappedValue(CBCOL_CADASTRE_CITY, cadastreCity));
        CodeElement cadastreCityCodeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(
                "cscollateral/CBCOL_CadastreCity",
                cadastreCity);

        // Every occurrence of the county tag prefix is removed from the city description. For a
        // description of the form "CBCOL_County:K1", the county value is "K1". A null description
        // gives an empty string, which is still passed to the mapping.
        String cadastreCounty = cadastreCityCodeElement.getDescription()==null ? "" : cadastreCityCodeElement.getDescription().replace("CBCOL_County:", "");
        if(cadastreCounty == null) {
            return;
        }

        // A null container is allowed because the empty-list fallback in setCadastreBlocks may
        // pass one when the document has no containers.
        if (container != null) {
            cadastreBlock.setNewCivilCode(container.getNewCivilCode());
        }

        cadastreBlock.setCounty(getCdmMappedValue(CBCOL_COUNTY, cadastreCounty));
    }

    @SuppressWarnings("unchecked")
    public static List<String> getValuesForTag(String description, String tag) {

        if(isTagPresent(description, tag)) {
            tag = tag + ":";
            // The position of the tag is searched again here rather than reused, so the value
            // start and the ";" search both rely on the same three-spelling lookup.
            int tagEndPos = description.indexOf(";", indexOfCaseInsensitive(description, tag));
            String valuesAsString = description.substring(indexOfCaseInsensitive(description, tag) + tag.length(), tagEndPos != -1 ? tagEndPos : description.length());
            if (StringUtils.isNotEmpty(valuesAsString)) {
                valuesAsString = valuesAsString.trim();
                return Arrays.asList(valuesAsString.split(","));
            }
        }

        // Returned when the tag is absent or has nothing after its colon.
        return Collections.EMPTY_LIST;
    }

    /**
     * Matches ignoring case, so a description containing "cbcol_cadastrecity" satisfies the tag
     * "CBCOL_CadastreCity". Both arguments must be non-null, because they are uppercased before
     * the emptiness checks run.
     */
    public static boolean isTagPresent(String description, String tag) {

        String upperDesc = description.toUpperCase();
        String upperTag = tag.toUpperCase();

        return StringUtils.isNotEmpty(description)
                && StringUtils.isNotEmpty(tag)
                && (upperDesc.contains(upperTag) || description.contains(tag));
    }

    /**
     * Not a full case-insensitive search: it tries only the text as given, then all upper case,
     * then all lower case. For example, "abc:" in "ABC:1" is found at 0 by the upper-case attempt.
     * If none of the three spellings is present, it returns -1.
     */
    private static int indexOfCaseInsensitive(String inWhat, String what) {

        int index = inWhat.indexOf(what);
        if(index == -1) {
            index = inWhat.indexOf(what.toUpperCase());
            if(index == -1) {
                index = inWhat.indexOf(what.toLowerCase());
            }
        }

        return index;
    }

    private void setCadastreBlocks(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument,
                                   List<PartnerRole> clients, List<PartnerRole> coDebtors) {

        // Creates the container for the blocks only when it does not exist yet; blocks are
        // appended to it below.
        if (crepa.getRealEstates() == null) {
            crepa.setRealEstates(realEstateObjectFactory.createRealEstateCadastreBlocks());
        }

        // One converter instance turns every asset item of every block into a RealEstate element.
        ColmanREAIToRealEstateConverter realEstateConverter = new ColmanREAIToRealEstateConverter();

        // The containers are copied before sorting so that the document's own collection keeps its
        // order. Sorting by sequence makes the blocks appear in container sequence.
        List<PrnRealEstatePledgeContainer> containers = new ArrayList<>(colmanDocument.getPrnRealEstatePledgeContainers());
        Collections.sort(containers, new PrnRealEstatePledgeContainerComparatorBySeq());
        for (PrnRealEstatePledgeContainer container : containers) {
            // A null deleted flag counts as not deleted.
            if ((container.getDeleted() != null && container.getDeleted())) {
                continue;
            }

            // Blocks of one container are collected here so they can be sorted by territory
            // without mixing them with blocks of other containers.
            List<RealEstateCadastreBlock> thisSectionCadastreBlocks = new ArrayList<>();

            /**
             * Get map:
             *   Key: RealEstateAssetItem
             *   Value: List of pairs of RealEstatePledger and Fraction
             */
            Map<RealEstateAssetItem, List<Pair<RealEstatePledger, ColmanFraction>>> realEstateToPledgersMap = Maps.newHashMap();
            // Groups the pledger links by asset item in a HashMap, so items are matched through
            // their equals and hashCode. Each link contributes its pledger together with its share
            // parsed into a ColmanFraction.
            for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                RealEstateAssetItem item = pledger.getRealEstateAssetItem();
                List<Pair<RealEstatePledger, ColmanFraction>> pledgers = realEstateToPledgersMap.get(item);
                if (pledgers == null) {
                    pledgers = Lists.newArrayList();
                    realEstateToPledgersMap.put(item, pledgers);
                }
                ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(pledger.getPledgeShare());
                pledgers.add(new Pair<>(pledger, fraction));
            }

            /**
             * Get map:
             *   Key: List of pairs of RealEstatePledger and Fraction
             *   Value: List of pairs of RealEstateAssetItem and Total fraction
             * (items are grouped so that items with same fractions for pledgers are under same key)
             */
            Map<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> pledgersToItemsMap = Maps.newHashMap();
            // For each item, the pledger shares are added up. The item is then filed under a key
            // made of its pledgers and their normalised shares, together with the raw total share.
            for (Map.Entry<RealEstateAssetItem, List<Pair<RealEstatePledger, ColmanFraction>>> entry : realEstateToPledgersMap.entrySet()) {
                RealEstateAssetItem item = entry.getKey();
                List<Pair<RealEstatePledger, ColmanFraction>> pledgers = entry.getValue();
                ColmanFraction sumFraction = ColmanFraction.ZERO;
                for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                    ColmanFraction pledgerFraction = pledgerPair.getSecond();
                    sumFraction = sumFraction.add(pledgerFraction);
                }
                /**
                 * !!! IF SUM FRACTION IS NOT 1 (OR 0) THEN TAKE ALL FRACTIONS OF ALL PEDGERS AND DIVIDE THEM BY THE SUM, THUS CREATING NEW PLEDGERS WITH NEW FRACTIONS !!!
                 */
                List<Pair<RealEstatePledger, ColmanFraction>> newPledgers;
                // A total of 1 or 0 is kept as it is, and 0 is never used as a divisor. Any other
                // total is divided out. For example, pledgers P 1/4 and Q 1/4 give a total of 1/2,
                // so the key becomes P 1/2, Q 1/2, and the item is recorded with total 1/2.
                if (sumFraction.compareTo(ColmanFraction.ONE) == 0 || sumFraction.compareTo(ColmanFraction.ZERO) == 0) {
                    newPledgers = pledgers;
                } else {
                    newPledgers = Lists.newArrayList();
                    for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                        RealEstatePledger pledger = pledgerPair.getFirst();
                        ColmanFraction pledgerFraction = pledgerPair.getSecond();
                        pledgerFraction = pledgerFraction.divide(sumFraction);
                        newPledgers.add(new Pair<>(pledger, pledgerFraction));
                    }
                }
                // The lookup compares keys with samePledgers instead of list equality, so the
                // order of pledgers does not matter. Take item A with P 1/2 and Q 1/2, and item B
                // with Q 1/4 and P 1/4. They end up under one key: A with total 1 and B with total
                // 1/2.
                List<Pair<RealEstateAssetItem, ColmanFraction>> items = findPledgersToItemsValue(pledgersToItemsMap, newPledgers);
                items.add(new Pair<>(item, sumFraction));
            }

            /**
             * Convert data structure:
             *   Key: List of pairs of RealEstatePledger and Fraction
             *   Value: Map of:
             *     Key: Total fraction
             *     Value: List of RealEstateAssetItem
             */
            Map<List<Pair<RealEstatePledger, ColmanFraction>>, Map<ColmanFraction, List<RealEstateAssetItem>>> pledgersToItemsMap2 = Maps.newHashMap();
            // Regroups each key's items by their total share, using the fraction as a HashMap key.
            // Continuing the example, the key P 1/2, Q 1/2 maps to {1: [A], 1/2: [B]}.
            for (Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> entry : pledgersToItemsMap.entrySet()) {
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

            // Each pledger group produces one cadastre block per territory found among its items.
            // Each block lists the group's pledgers once, followed by one share block for each
            // distinct total share.
            for (Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, Map<ColmanFraction, List<RealEstateAssetItem>>> entry : pledgersToItemsMap2.entrySet()) {
                List<Pair<RealEstatePledger, ColmanFraction>> pledgers = entry.getKey();
                Map<ColmanFraction, List<RealEstateAssetItem>> itemMap = entry.getValue();

                if (itemMap.size() == 0) {
                    continue;
                }

                //Each RealEstateCadastreBlock can correspond to only one cadastreTerritory
                // so we split items in different pledges according to their cadastreTerritory
                Map<String, PropertyCertificate> cadastreTerritoryToFirstPCMap = new HashMap<>();
                // An item's territory comes from its property certificate. Failing that, it comes
                // from the functional unit of a planned lot. Otherwise it stays null, and null
                // then works as a territory key of its own.
                for (List<RealEstateAssetItem> item0List : itemMap.values()) {
                    if (item0List.size() == 0) {
                        continue;
                    }
                    for(RealEstateAssetItem item0 : item0List) {
                        PropertyCertificate pc0 = item0.getPropertyCertificate();
                        String cadastreTerritoryOfBlock = null;
                        if (pc0 != null && pc0.getCadastreTerritory() != null) {
                            cadastreTerritoryOfBlock = pc0.getCadastreTerritory();
                        } else {
                            // The value returned by getImplementation replaces item0 here, so the
                            // PlannedLot and FunctionalUnit checks are made on that value.
                            item0 = getImplementation(item0);
                            if (item0 instanceof PlannedLot && item0.getAsset() instanceof FunctionalUnit) {
                                cadastreTerritoryOfBlock = ((FunctionalUnit)item0.getAsset()).getCadastreTerritory();
                            }
                        }

                        // store the certificate of the first item with key cadastreTerritoryOfBlock
                        if (!cadastreTerritoryToFirstPCMap.containsKey(cadastreTerritoryOfBlock) ||
                                cadastreTerritoryToFirstPCMap.get(cadastreTerritoryOfBlock) == null) {
                            // The first non-null certificate per territory is kept, and a null
                            // stored by an earlier item is replaced. For example, item X has no
                            // certificate but territory T through its unit, and item Y has a
                            // certificate in T. The map ends as T mapped to Y's certificate.
                            cadastreTerritoryToFirstPCMap.put(cadastreTerritoryOfBlock, pc0);
                        }
                    }
                }

                if (cadastreTerritoryToFirstPCMap.size() > 1) {
                    /*
                        when there are items in several cadastre areas in one document, they should be split into different real-estate-blocks.
                        If the template does not allow the split, then fail if there are items in two different cadastre areas in printout.
                    */
                    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
                    // More than one territory, with null counting as one, is accepted only when
                    // the template allows splitting; a missing flag counts as false.
                    if (printingTemplateDefinition.getSplitByCadastreTerritory() == null || !printingTemplateDefinition.getSplitByCadastreTerritory()) {
                        throw new ValidationException("cscollateral/itemNotInCadastreArea", false);
                    }
                }

                // The stored certificate, when there is one, supplies the block header. Otherwise
                // the header is built from the territory through the code lists.
                for (Map.Entry<String, PropertyCertificate> cTEntry : cadastreTerritoryToFirstPCMap.entrySet()) {
                    String cadastreTerritoryOfBlock = cTEntry.getKey();
                    PropertyCertificate pc0 = cTEntry.getValue();

                    RealEstateCadastreBlock cadastreBlock = realEstateObjectFactory.createRealEstateCadastreBlock();

                    if (pc0 != null) {
                        initCadastreBlockFromPropertyCertificate(cadastreBlock, pc0);
                    } else {
                        initCadastreBlockFromOther(cadastreBlock, cadastreTerritoryOfBlock, container);
                    }
                    cadastreBlock.setChangeLog(StringUtils.ifEmpty(container.getChangeLog(), null));
                    cadastreBlock.setFileNumber(container.getFileNumber());
                    cadastreBlock.setFutureDebtsChangeLog(StringUtils.ifEmpty(container.getFutureDebtsChangeLog(), null));
                    cadastreBlock.setFutureDebtsFileNumber(StringUtils.ifEmpty(container.getFutureDebtsFileNumber(), null));

                    cadastreBlock.setFuturePledge(container.getFuturePledge());
                    // Set for every block, including blocks initialised from a certificate, which
                    // do not set this flag themselves.
                    cadastreBlock.setNewCivilCode(container.getNewCivilCode());

                    cadastreBlock.setPledgeShares(realEstateObjectFactory.createRealEstatePledgeShares());

                    // Pledgers are ordered by CLUID so that the shares print in a stable order.
                    // The same key list is sorted again for each territory block of the group,
                    // with the same result.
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

                    for (Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
                        RealEstatePledger pledger = pledgerPair.getFirst();
                        ColmanFraction fraction = pledgerPair.getSecond();
                        RealEstatePledgeShare share = createPledgeShare(pledger);
                        // Replaces the raw share that createPledgeShare wrote with the normalised
                        // fraction. In the earlier example, a stored "1/4" prints as 1/2.
                        share.setPledgeShare(convertFraction(fraction));
                        cadastreBlock.getPledgeShares().getPledgeShare().add(share);
                    }

                    List<ColmanFraction> orderedFractions = new ArrayList<>(itemMap.keySet());
                    // The total shares are sorted in descending order, so a share block for 1
                    // comes before one for 1/2.
                    Collections.sort(orderedFractions, new InverseComparator<>(new SelfComparator<ColmanFraction>()));
                    for (ColmanFraction itemKey : orderedFractions) {
                        List<RealEstate> realEstates = Lists.newArrayList();
                        List<RealEstateAssetItem> itemList = itemMap.get(itemKey);
                        RealEstatePledgeShareBlock shareBlock = realEstateObjectFactory.createRealEstatePledgeShareBlock();
                        shareBlock.setPledgeShare(convertFraction(itemKey));
                        for (RealEstateAssetItem item : itemList){
                            // Items are converted one at a time, and only those whose territory
                            // matches this block's are kept.
                            item = getImplementation(item);

                            PropertyCertificate pc = item.getPropertyCertificate();
                            if (pc == null) {
                                // A missing certificate is only logged. The item still goes
                                // through, and its territory can still come from a planned lot's
                                // functional unit.
                                logger.warn("No PropertyCertificate for RealEstateAssetItem: {}", item.getId());
                            }

                            String cadastreTerritoryOfItem = null;
                            if (pc != null && pc.getCadastreTerritory() != null) {
                                cadastreTerritoryOfItem = pc.getCadastreTerritory();
                            } else if (item instanceof PlannedLot && item.getAsset() instanceof FunctionalUnit) {
                                cadastreTerritoryOfItem = ((FunctionalUnit)item.getAsset()).getCadastreTerritory();
                            }
                            // Objects.equals lets items without a territory match the block whose
                            // territory key is null.
                            if (!Objects.equals(cadastreTerritoryOfItem, cadastreTerritoryOfBlock)) {
                                continue;
                            }

                            RealEstate realEstate = realEstateObjectFactory.createRealEstate();
                            realEstateConverter.convert(item, realEstate);
                            realEstates.add(realEstate);
                        }

                        // Sorted with RealEstateListSorter before adding, so items appear by
                        // category and then by lot or building number.
                        Collections.sort(realEstates, new RealEstateListSorter());
                        for(RealEstate realEstate : realEstates) {
                            shareBlock.getItem().add(realEstate);
                        }

                        // share blocks without items of this cadastre territory are omitted
                        if (realEstates.size() > 0) {
                            // A share block is added only if it has items, because a share may
                            // have items in other territories only.
                            cadastreBlock.getPledgeShareBlock().add(shareBlock);
                        }

                    }
                    thisSectionCadastreBlocks.add(cadastreBlock);
                }
            }
            // Sorted by cadastre territory within this container before being appended after the
            // blocks of earlier containers.
            Collections.sort(thisSectionCadastreBlocks, new CadastreTerritoryComparator());
            for(RealEstateCadastreBlock cadastreBlock : thisSectionCadastreBlocks) {
                crepa.getRealEstates().getCadastreBlock().add(cadastreBlock);
            }
        }

        // Reached when no container produced any block. This is allowed only by the template flag,
        // and then the collateral asset must be a functional unit with a non-empty territory. A
        // single block is then built from the code lists.
        if (crepa.getRealEstates().getCadastreBlock().isEmpty()) {
            if (!isEmptyRealEstateListAllowed(colmanDocument)) {
                throw new ValidationException("cscollateral/missingPledgeShares", false);
            }
            Collateral collateral = getDocumentCollateral(colmanDocument);
            if (collateral == null) {
                throw new ValidationException("cscollateral/missingCollateral", false);
            }
            CollateralAsset asset = collateral.getCollateralAsset();
            asset = getImplementation(asset);
            if (!(asset instanceof FunctionalUnit)) {
                throw new ValidationException("cscollateral/missingFunctionalUnit", false);
            }
            String cadastreTerritoryOfAsset = ((FunctionalUnit)asset).getCadastreTerritory();
            if (StringUtils.isEmpty(cadastreTerritoryOfAsset)) {
                throw new ValidationException("cscollateral/missingCadastreTerritory", false);
            }

            RealEstateCadastreBlock cadastreBlock = realEstateObjectFactory.createRealEstateCadastreBlock();
            // The first container in sequence order is passed, whatever its deleted flag, or null
            // when the document has none.
            initCadastreBlockFromOther(cadastreBlock, cadastreTerritoryOfAsset, CollectionUtils.isNotEmpty(containers) ? containers.iterator().next() : null);
            crepa.getRealEstates().getCadastreBlock().add(cadastreBlock);
        }
    }

    /**
     * Linear search, because keys are matched with samePledgers rather than by hash. If no key
     * matches, keyToFind is stored with a new empty list and that same list is returned, so the
     * caller's add lands in the map.
     */
    private List<Pair<RealEstateAssetItem, ColmanFraction>> findPledgersToItemsValue(
            Map<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> map,
            List<Pair<RealEstatePledger, ColmanFraction>> keyToFind) {
        for (Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> entry : map.entrySet()) {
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
     * Compares the two keys as multisets. Each pair in key1 must take one unused pair of key2 with
     * an equal partner role and a fraction for which compareTo returns 0. The result is true only
     * if nothing of key2 is left. For example, {P 1/2, Q 1/2} matches {Q 1/2, P 1/2}, but not {P
     * 1/2, Q 1/2, R 0}.
     */
    private boolean samePledgers(List<Pair<RealEstatePledger, ColmanFraction>> key1, List<Pair<RealEstatePledger, ColmanFraction>> key2) {
        List<Pair<RealEstatePledger, ColmanFraction>> tempKey = Lists.newArrayList(key2);
        for (Pair<RealEstatePledger, ColmanFraction> p1 : key1) {
            RealEstatePledger i1 = p1.getFirst();
            ColmanFraction f1 = p1.getSecond();

            boolean found = false;
            for (Pair<RealEstatePledger, ColmanFraction> p2 : tempKey) {
                RealEstatePledger i2 = p2.getFirst();
                ColmanFraction f2 = p2.getSecond();
                if (partnerRoleEquals(i1, i2) && f1.compareTo(f2) == 0) {
                    found = true;
                    // The break right after remove ends the inner loop, so tempKey is not iterated
                    // after it has been changed.
                    tempKey.remove(p2);
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return tempKey.isEmpty();
    }

    /**
     * Two roles count as the same pledger when both the partner and the SJM partner match; role
     * types and other fields are not compared.
     */
    private boolean partnerRoleEquals(PartnerRole pr1, PartnerRole pr2) {
        return partnerEquals(pr1.getPartner(), pr2.getPartner()) && partnerEquals(pr1.getSjmPartner(), pr2.getSjmPartner());
    }

    /**
     * Null-aware equals: two nulls are equal, and a single null never equals a partner.
     */
    private boolean partnerEquals(Partner p1, Partner p2) {
        if (p1 == p2)
            return true;
        if (p1 == null || p2 == null)
            return false;
        return p1.equals(p2);
    }

    /**
     * The unreduced fraction array is mapped with element 0 to the denominator and element 1 to
     * the numerator. setCadastreBlocks overwrites this share right after the call. The pledger
     * elements come from the partner converter.
     */
    private RealEstatePledgeShare createPledgeShare(RealEstatePledger pledger) {
        RealEstatePledgeShare share = realEstateObjectFactory.createRealEstatePledgeShare();
        BigInteger[]fractionFrom = PledgerRuleFunctions.convertStringToFractionNoReduce(pledger.getPledgeShare());
        CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
        fractionTo.setDenominator(fractionFrom[0].toString());
        fractionTo.setNumerator(fractionFrom[1].toString());
        share.setPledgeShare(fractionTo);
        share.getPledger().addAll(partnerConverter.convertTo2Referred(pledger));
        return share;
    }

    /**
     * Copies the fraction's numerator and denominator as strings, in whatever form ColmanFraction
     * holds them.
     */
    private CSCadastreFraction convertFraction(ColmanFraction fractionFrom) {
        CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
        fractionTo.setDenominator(fractionFrom.getDenominator().toString());
        fractionTo.setNumerator(fractionFrom.getNumerator().toString());
        return fractionTo;
    }

    /**
     * Collects the distinct certificates of items linked from non-deleted containers, using the
     * certificates' equals and hashCode. HashSet iteration order is unspecified, so the printed
     * certificates have no fixed order. The container element is created only when at least one
     * certificate converts to a non-null result.
     */
    private void setPropCerts(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument) {
        Set<PropertyCertificate> propertyCertificates = new HashSet<PropertyCertificate>();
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

        for (PropertyCertificate propertyCertificate : propertyCertificates) {
            cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.PropertyCertificate propCertTo = convertPropertyCertificate(propertyCertificate);
            if(propCertTo != null) {
                if (crepa.getPropertyCertificates() == null) {
                    crepa.setPropertyCertificates(rootObjectFactory.createPropertyCertificates());
                }
                crepa.getPropertyCertificates().getPropertyCertificate().add(propCertTo);
            }
        }
    }

    /**
     * Returns null, so the certificate is left out of the printout, unless it has at least one
     * entry in section "4". Only those entries are copied.
     */
    private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.PropertyCertificate convertPropertyCertificate(PropertyCertificate propCertFrom) {
        cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.PropertyCertificate propCertTo = rootObjectFactory.createPropertyCertificate();

        boolean hasSectionC = false;

        if (propCertFrom.getId() != null) {
            // reload the stored certificate together with its entries
            PropertyCertificateManager propertyCertificateManager = EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);
            // The certificate returned by the manager replaces the argument, so its entries and
            // fields are read from that reloaded object.
            propCertFrom = propertyCertificateManager.getPropertyCertificate(propCertFrom);
        }

        for (PropertyCertificateEntry propCertEntryFrom : propCertFrom.getPropertyCertEntries()) {
            if ("4".equalsIgnoreCase(propCertEntryFrom.getSection())) {
                cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.PropertyCertificateEntry propCertEntryTo = convertPropertyCertificateEntry(propCertEntryFrom);
                propCertTo.getPropertyCertificateEntry().add(propCertEntryTo);
                hasSectionC = true;
            }
        }

        if (!hasSectionC) {
            // no section C, thus omit this element in result document
            return null;
        }

        propCertTo.setCadastreTerritory(propCertFrom.getCadastreTerritory());
        try {
            // Null or non-numeric ownership numbers become 0, as in
            // initCadastreBlockFromPropertyCertificate.
            propCertTo.setOwnershipCertificateNumber(Integer.parseInt(propCertFrom.getOwnershipCertificateNumber()));
        } catch (NumberFormatException nfe) {
            propCertTo.setOwnershipCertificateNumber(0);
        }

        Date ocod = propCertFrom.getOwnershipCertOriginDate();
        propCertTo.setOwnershipCertOriginDate(ConverterUtil.toXMLGregorianCalendar(ocod));

        propCertTo.setOwnershipCertOriginType(getCdmMappedValue("CBCOL_PcOrigin", propCertFrom.getOwnershipCertOriginType()));

        return propCertTo;
    }

    /**
     * Description and procedure are copied as they are; the document type, legal relationship and
     * section are mapped through their code bases.
     */
    private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.PropertyCertificateEntry convertPropertyCertificateEntry(PropertyCertificateEntry propCertEntryFrom) {
        cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.PropertyCertificateEntry propCertEntryTo = rootObjectFactory.createPropertyCertificateEntry();

        propCertEntryTo.setDescription(propCertEntryFrom.getDescription());
        propCertEntryTo.setDocumentType(getCdmMappedValue("CBCOL_CadastreDocumentType", propCertEntryFrom.getDocumentType()));
        propCertEntryTo.setLegalRelationship(getCdmMappedValue("CBCOL_CadastreLegalRelType", propCertEntryFrom.getLegalRelationship()));
        propCertEntryTo.setProcedure(propCertEntryFrom.getProcedure());
        propCertEntryTo.setSection(getCdmMappedValue("CBCOL_PcPart", propCertEntryFrom.getSection()));

        return propCertEntryTo;
    }

    private void setPenalty(InternalDocument colmanDocument, CorpRealEstatePledgeAgreement crepa) {
        // The penalty element is always present in the result, even if the document has no penalty
        // values.
        if (crepa.getPenalty() == null) {
            cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory pdof = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
            crepa.setPenalty(pdof.createPenaltyDefinition());
        }
        // If setting the amount throws NumberFormatException, the amount becomes zero rather than
        // failing the conversion.
        try {
            crepa.getPenalty().setAmount(colmanDocument.getPrnPenaltyAmount());
        } catch (NumberFormatException nfe) {
            crepa.getPenalty().setAmount(BigDecimal.ZERO);
        }
        crepa.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", colmanDocument.getPrnPenaltyCurrency()));
        // A null percent stays null; otherwise the stored value is multiplied by ONE_HUNDRED.
        crepa.getPenalty().setPercent(colmanDocument.getPrnPenaltyPercent() == null ? null : colmanDocument.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
    }

    /**
     *
     * @param crepa
     * @param partnerRoles
     * @return partnerRoles Updated list of Collateral Providers
     */
    private List<PartnerRole> setCollateralProviders(CorpRealEstatePledgeAgreement crepa, List<PartnerRole> partnerRoles) {
        if (partnerRoles.size() == 0) {
            return partnerRoles;
        }
        /*
         * Pro každý partner, jestliže je více jak dvakrát v seznamu poskytovatelů
         * zajištění (jako Partner nebo jako SJMPartner), je nutno jej na výstup
         * zapsat pouze dvakrát.
         */
        partnerRoles = new ArrayList<>(partnerRoles);
        // Works on a copy, because the passes below remove roles with an iterator and the caller's
        // list must stay intact.
        List<PartnerRole> newPartnerRoles = new ArrayList<>(partnerRoles.size());
        Map<Partner, Integer> partnerCount = new HashMap<>();
        Iterator<PartnerRole> partnerRolesIt;

        // Roles without an SJM partner are taken over directly
        partnerRolesIt = partnerRoles.iterator();
        // Pass 1: a partner with a single role is listed once and given a count of 2. Pass 2 then
        // raises that count to 3, so it is never re-added as a bare role.
        while (partnerRolesIt.hasNext()) {
            PartnerRole partnerRole = partnerRolesIt.next();

            if (partnerRole.getSjmPartner() == null) {
                partnerCount.put(partnerRole.getPartner(), 2);
                newPartnerRoles.add(partnerRole);
                partnerRolesIt.remove();
            }
        }

        partnerRolesIt = partnerRoles.iterator();
        // Pass 2 counts how often each partner appears in the remaining SJM roles, either side.
        // When a count reaches exactly 2, a bare role for that partner alone is added once. For
        // example, with roles (A,B) and (A,C), the second role brings A to 2, so a bare role for A
        // is added.
        while (partnerRolesIt.hasNext()) {
            PartnerRole partnerRole = partnerRolesIt.next();

            Integer partnerI = partnerCount.get(partnerRole.getPartner());
            if (partnerI == null) {
                partnerI = Integer.valueOf(0);
            }
            partnerI = Integer.valueOf(partnerI.intValue()+1);

            Integer sjmPartnerI = partnerCount.get(partnerRole.getSjmPartner());
            if (sjmPartnerI == null) {
                sjmPartnerI = Integer.valueOf(0);
            }
            sjmPartnerI = Integer.valueOf(sjmPartnerI.intValue()+1);

            partnerCount.put(partnerRole.getPartner(), partnerI);
            partnerCount.put(partnerRole.getSjmPartner(), sjmPartnerI);

            if (partnerI.intValue() == 2) {
                PartnerRole newPartnerRole = new PartnerRole();
                newPartnerRole.setPartner(partnerRole.getPartner());
                newPartnerRoles.add(newPartnerRole);
            }
            if (sjmPartnerI.intValue() == 2) {
                PartnerRole newPartnerRole = new PartnerRole();
                newPartnerRole.setPartner(partnerRole.getSjmPartner());
                newPartnerRoles.add(newPartnerRole);
            }
        }

        partnerRolesIt = partnerRoles.iterator();
        // Pass 3 uses the final counts. A pair whose partners both appear fewer than twice is kept
        // whole. Otherwise, only the side still below 2 is added as a bare role. Continuing the
        // example, B and C are each added alone, giving A, B, C. A single role (A,B) is kept as it
        // is.
        while (partnerRolesIt.hasNext()) {
            PartnerRole partnerRole = partnerRolesIt.next();

            Integer partnerI = partnerCount.get(partnerRole.getPartner());
            if (partnerI == null) {
                partnerI = Integer.valueOf(0);
            }

            Integer sjmPartnerI = partnerCount.get(partnerRole.getSjmPartner());
            if (sjmPartnerI == null) {
                sjmPartnerI = Integer.valueOf(0);
            }

            if (partnerI.intValue() < 2) {
                if (sjmPartnerI.intValue() < 2) {
                    newPartnerRoles.add(partnerRole);
                } else {
                    PartnerRole newPartnerRole = new PartnerRole();
                    newPartnerRole.setPartner(partnerRole.getPartner());
                    newPartnerRoles.add(newPartnerRole);
                }
            } else {
                if (sjmPartnerI.intValue() < 2) {
                    PartnerRole newPartnerRole = new PartnerRole();
                    newPartnerRole.setPartner(partnerRole.getSjmPartner());
                    newPartnerRoles.add(newPartnerRole);
                }
            }
        }

        /*
         * Seznam musí být seřazen podle CLUID
         */
        PartnerRoleComparatorByCluid partnerRoleComparator = new PartnerRoleComparatorByCluid();
        Collections.sort(newPartnerRoles, partnerRoleComparator);

        crepa.setCollateralProviders(rootObjectFactory.createCollateralProviders());
        for (PartnerRole partnerRole : newPartnerRoles) {
            crepa.getCollateralProviders().getCollateralProvider().add(partnerConverter.convert(partnerRole, "PZ"));
        }
        return newPartnerRoles;
    }

    private void setClients(CorpRealEstatePledgeAgreement crepa, List<PartnerRole> partnerRoles) {
        // The client validation runs first, and its outcome decides whether the clients are
        // written; when they are, the Clients element is always created, empty if there are no
        // clients.
        validateMandatoryMultipleClient(partnerRoles);
        crepa.setClients(rootObjectFactory.createClients());
        for (PartnerRole partnerRole : partnerRoles) {
            crepa.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
        }
    }

    private void setCoDebtors(CorpRealEstatePledgeAgreement crepa, List<PartnerRole> partnerRoles) {
        // Co-debtors are written only when the validation returns true; otherwise the element
        // stays unset.
        if (validateOptionalCoDebtor(partnerRoles)) {
            crepa.setCoDebtors(rootObjectFactory.createCoDebtors());
            for (PartnerRole partnerRole : partnerRoles) {
                crepa.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
            }
        }
    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter, CorpRealEstatePledgeAgreement crepa, Collateral collateral) {
        // The second argument is passed as true. When the check fails, no loans element is
        // created.
        if (validateSecuredLoans(collateral, true)) {
            crepa.setLoans(securedLoansObjectFactory.createLoans());

            // The items are copied before sorting by loan type and then agreement number, so the
            // container's own order is kept. Deleted items are skipped after sorting, and a null
            // flag counts as not deleted.
            List<PrnSecuredLoanItem> itemList = new ArrayList<>(collateral.getPrnSecLoansContainer().getItems());
            Collections.sort(itemList,
                    new MultipleComparator<>(new SecuredLoanComparatorByLoanType(),
                            new SecuredLoanComparatorByLoanAgreementNumber()));
            for (PrnSecuredLoanItem item : itemList) {
                if (item.isDeleted() != null && item.isDeleted()) {
                    continue;
                }
                crepa.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
            }

            // Sums are written in stored order, and deleted sums are skipped in the same way as
            // items.
            for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
                if (sum.isDeleted() != null && sum.isDeleted()) {
                    continue;
                }
                crepa.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
            }

            crepa.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
            crepa.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
        }
    }

    private void setSignatures(CorpRealEstatePledgeAgreement crepa, InternalDocument colmanDocument, List<PartnerRole> collateralProvidersList) {
        // Fetched up front because it is passed to convertSignatures.
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

        // Both keys use the same role code, so plain collateral providers sign in the same way as
        // real estate pledgers.
        if (validateSignatures(colmanDocument, false)) {
            // pair for every RealEstatePledger with "PZ"
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(RealEstatePledger.class, "PZ"));
            // and for plain CollateralProvider roles with "PZ" as well
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }
        // Signatures are reset and the element left unset only when there are no keys and the
        // template hides signatures. With no keys and that flag off, convertSignatures still runs
        // with an empty key list.
        if (signatureKeys.size() <= 0 && isHideNonRegdRESignatures(colmanDocument)) {
            // RE items are not (yet) registered, thus the printout must be sent without
            // signatures (hidden from user and empty SpecimenField element)
            ColmanSignatureToSignatureConverter.resetSignatures(colmanDocument);
        } else {
            crepa.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument,
                    printingTemplateDefinition, signatureKeys, collateralProvidersList));
        }
    }

    @Override
    protected void addCollateralProviders(List<PartnerRole> partners, InternalDocument document, Collateral collateral) {
        // Every container is read here whatever its deleted flag, and each pledger link with a
        // partner is added as a provider.
        for (PrnRealEstatePledgeContainer container : document.getPrnRealEstatePledgeContainers()) {
            for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                Partner partner = pledger.getPartner();
                if (partner == null) {
                    // without Partner there is no way how to send agreement
                    continue;
                }
                partners.add(pledger);
            }
        }
        // The base class providers are used only when no pledger had a partner and the template
        // allows an empty real estate list.
        if (partners.size() == 0) {
            if (isEmptyRealEstateListAllowed(document)) {
                /**
                 * Particular case where there are no real estate items registered yet, but we still can create the document as
                 * it is supposed to be 'notification' or 'variant' of RealEstate agreement.
                 */
                super.addCollateralProviders(partners, document, collateral);
            }
        }
    }

    /**
     * A missing template or a null flag means an empty real estate list is not allowed.
     */
    private boolean isEmptyRealEstateListAllowed(InternalDocument document) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(document);
        if (printingTemplateDefinition == null) {
            return false;
        }
        return printingTemplateDefinition.getEmptyRealEstateListAllowed() != null &&
                printingTemplateDefinition.getEmptyRealEstateListAllowed();
    }

    /**
     * A missing template or a null flag means signatures are not hidden.
     */
    private boolean isHideNonRegdRESignatures(InternalDocument document) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(document);
        if (printingTemplateDefinition == null) {
            return false;
        }
        return printingTemplateDefinition.getHideNonRegisteredRESignatures() != null &&
                printingTemplateDefinition.getHideNonRegisteredRESignatures();
    }

    /**
     * Orders cadastre blocks by their territory string. Both the blocks and the strings go through
     * NullAwareComparator, so null blocks or territories do not reach the string comparison
     * directly.
     */
    private static class CadastreTerritoryComparator extends NullAwareComparator<RealEstateCadastreBlock> {

        public CadastreTerritoryComparator() {
            super(new Comparator<RealEstateCadastreBlock>() {
                Comparator<String> comparator = new NullAwareComparator<>(new SelfComparator<String>());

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
     * Reverses any comparator by negating its result; setCadastreBlocks uses it to list larger
     * total shares first.
     */
    private static class InverseComparator<T> implements Comparator<T> {

        private Comparator<T> comparator;

        public InverseComparator(Comparator<T> comparator) {
            this.comparator = comparator;
        }

        @Override
        public int compare(T t1, T t2) {
            return -(comparator.compare(t1, t2));
        }
    }

    /**
     * Orders RealEstate elements first by the rank of their sort type and then by the numbers that
     * type uses. Equal elements return 0, and since Collections.sort is stable they keep their
     * conversion order.
     */
    private static class RealEstateListSorter implements Comparator<RealEstate> {

        /**
         * Lot, building and unit numbers are compared as numbers when they parse, so "9" sorts
         * before "10".
         */
        private Comparator<String> numberComparator = new NullAwareComparator<String>(new NumberAsStringComparator());
        private Comparator<Integer> integerComparator = new SelfComparator<Integer>();

        public RealEstateListSorter() {
        }

        @Override
        public int compare(RealEstate o1, RealEstate o2) {
            RealEstateAssetItemSortType type1 = getSortType(o1);
            RealEstateAssetItemSortType type2 = getSortType(o2);

            // A lower enum ordinal sorts first, so the declaration order of
            // RealEstateAssetItemSortType decides the order of the categories.
            if (type1.ordinal() < type2.ordinal()) {
                return -1;
            } if (type1.ordinal() > type2.ordinal()) {
                return 1;
            } else { // type1.ordinal() == type2.ordinal()
                switch(type1) {
                    case LOTS_IN_CADASTRE_BUILDING_LOTS:
                    // Building lots and land lots use the same keys: the main lot number, then the
                    // additional number.
                    case LOTS_IN_CADASTRE_LAND_LOTS: {
                        Lot lot1 = o1.getLot();
                        Lot lot2 = o2.getLot();

                        int c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                        if (c != 0) {
                            return c;
                        }

                        c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    case LOTS_IN_SIMPLIFIED_EVIDENCE: {
                        Lot lot1 = o1.getLot();
                        Lot lot2 = o2.getLot();

                        // Lots in simplified evidence are ordered first by origin rank, then by
                        // the main and additional lot numbers.
                        int origin1 = convertCadastreLotOrigin(lot1.getLotSimlifiedEvidence().getCadastreLotOrigin());
                        int origin2 = convertCadastreLotOrigin(lot2.getLotSimlifiedEvidence().getCadastreLotOrigin());

                        int c = integerComparator.compare(origin1, origin2);
                        if (c != 0) {
                            return c;
                        }

                        c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                        if (c != 0) {
                            return c;
                        }

                        c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    case BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER: {
                        // Buildings with a descriptive or register number are ordered only by
                        // their building number.
                        int c = numberComparator.compare(o1.getBuilding().getCadastreBuildingNumber(), o2.getBuilding().getCadastreBuildingNumber());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    case ALL_OTHER_BUILDINGS: {
                        // Other buildings are ordered by the first lot they stand on. A building
                        // without a lot sorts after one with a lot, and two without lots are
                        // equal.
                        BuildingLot buildingLot1 = getLotFor(o1.getBuilding());
                        BuildingLot buildingLot2 = getLotFor(o2.getBuilding());

                        if (buildingLot1 == buildingLot2) {
                            return 0;
                        } else if (buildingLot1 == null) {
                            return 1;
                        } else if (buildingLot2 == null) {
                            return -1;
                        }

                        int c = numberComparator.compare(buildingLot1.getCadastreLotNumberMain(), buildingLot2.getCadastreLotNumberMain());
                        if (c != 0) {
                            return c;
                        }

                        c = numberComparator.compare(buildingLot1.getCadastreLotNumberAdditional(), buildingLot2.getCadastreLotNumberAdditional());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    case CONSTRUCTION_RIGHTS: {
                        // Construction rights follow the same rule as other buildings, using the
                        // first lot of the right.
                        ConstructionRightLot constructionRightLot1 = getLotFor(o1.getConstructionRight());
                        ConstructionRightLot constructionRightLot2 = getLotFor(o2.getConstructionRight());

                        if (constructionRightLot1 == constructionRightLot2) {
                            return 0;
                        } else if (constructionRightLot1 == null) {
                            return 1;
                        } else if (constructionRightLot2 == null) {
                            return -1;
                        }

                        int c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberMain(), constructionRightLot2.getCadastreLotNumberMain());
                        if (c != 0) {
                            return c;
                        }

                        c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberAdditional(), constructionRightLot2.getCadastreLotNumberAdditional());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    case ALL_REMAINING_LOTS: {
                        Lot lot1 = o1.getLot();
                        Lot lot2 = o2.getLot();

                        int c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                        if (c != 0) {
                            return c;
                        }

                        c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    case BUILDING_UNITS: {
                        // Building units are ordered by their unit number.
                        int c = numberComparator.compare(o1.getBuildingUnit().getCadastreBuildingUnitNumber(), o2.getBuildingUnit().getCadastreBuildingUnitNumber());
                        if (c != 0) {
                            return c;
                        }

                        break;
                    }

                    // OTHER, and NON_REGISTERED_REAL_ESTATES, which has no case, have no secondary
                    // key and keep their relative order.
                    case OTHER: {
                        break;
                    }
                }

                return 0;
            }
        }

        /**
         * Ranks lot origins 1 to 3 for the three known codes and 4 for null or any other value.
         * For example, "LC" sorts before "RP", and an unknown code sorts last.
         */
        private int convertCadastreLotOrigin(String cadastreLotOrigin) {
            if (cadastreLotOrigin == null) {
                return 4;
            } else if (cadastreLotOrigin.equals("LC")) {
                return 1;
            } else if (cadastreLotOrigin.equals("RP")) {
                return 2;
            } else if (cadastreLotOrigin.equals("RER")) {
                return 3;
            } else {
                return 4;
            }
        }

        private ConstructionRightLot getLotFor(ConstructionRight constructionRight) {
            // Returns the first lot on the first pass of the loop, or null when the list is empty;
            // the lots container itself must be non-null.
            for (ConstructionRightLot lot : constructionRight.getLots().getLot()) {
                return lot;
            }
            return null;
        }

        private BuildingLot getLotFor(Building building) {
            // Returns the first lot found across the cadastre blocks in their order, skipping
            // blocks without lots, or null if no block has a lot.
            for (BuildingCadastreBlock cadastreBlock : building.getCadastreBlocks().getCadastreBlock()) {
                for (BuildingLot lot : cadastreBlock.getLot()) {
                    return lot;
                }
            }
            return null;
        }

        private RealEstateAssetItemSortType getSortType(RealEstate realEstate) {
            // Checks run in a fixed order: lot, building, construction right, building unit,
            // non-registered estate. An element with several parts set takes the category of the
            // first one present.
            if (realEstate.getLot() != null) {
                String cadastreLotEvidenceType = realEstate.getLot().getCadastreLotEvidenceType();
                // A lot in evidence "PKN" with numbering "1" or "2" gets its own category. Any
                // other lot falls through to simplified evidence, or else to the remaining lots.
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

                if (realEstate.getLot().getLotSimlifiedEvidence() != null) {
                    return RealEstateAssetItemSortType.LOTS_IN_SIMPLIFIED_EVIDENCE;
                }

                return RealEstateAssetItemSortType.ALL_REMAINING_LOTS;
            } else if (realEstate.getBuilding() != null) {
                if (realEstate.getBuilding().getCadastreBuildingType() != null) {
                    // Building types "1" and "2" share one category; any other or missing type
                    // counts as another building.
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
         * Enum values must be ascending, if comparison of RealEstateAssetItemSortType values will be used in compare method later
         */
        private static enum RealEstateAssetItemSortType {
            /**
             * The declaration order is the print order. For example, all lot categories except
             * ALL_REMAINING_LOTS come before buildings, and the remaining lots come after them.
             */
            LOTS_IN_CADASTRE_BUILDING_LOTS,
            LOTS_IN_CADASTRE_LAND_LOTS,
            LOTS_IN_SIMPLIFIED_EVIDENCE,
            BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER,
            ALL_OTHER_BUILDINGS,
            ALL_REMAINING_LOTS,
            CONSTRUCTION_RIGHTS,
            BUILDING_UNITS,
            NON_REGISTERED_REAL_ESTATES,
            OTHER
        }
    }

    /**
     * Numbers sort numerically, a parseable value sorts after a non-parseable one, and two
     * non-numbers fall back to string order. For example, "9" sorts before "10", and "A" sorts
     * before "5".
     */
    private static class NumberAsStringComparator implements Comparator<String> {
        private Comparator<String> stringComparator = new SelfComparator<String>();
        private Comparator<BigDecimal> bigDecimalComparator = new SelfComparator<BigDecimal>();
        @Override
        public int compare(String o1, String o2) {
            // A NumberFormatException only leaves the value null; it then decides which of the
            // three comparison branches applies.
            BigDecimal d1 = null;
            BigDecimal d2 = null;
            try {
                d1 = new BigDecimal(o1);
            } catch (NumberFormatException e) {}
            try {
                d2 = new BigDecimal(o2);
            } catch (NumberFormatException e) {}

            if (d1 != null) {
                if (d2 != null) {
                    return bigDecimalComparator.compare(d1, d2);
                } else {
                    return 1;
                }
            } else if (d2 != null) {
                    return -1;
            } else {
                return stringComparator.compare(o1, o2);
            }
        }
    }
}
