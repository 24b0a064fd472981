/*
 * Builds a corporate real estate pledge agreement printout from an internal document and its
 * collateral. The three-argument convert fills the target in a fixed order: parties, agreement
 * flags and numbers, current contract, bank address, property certificates, cadastre blocks, loans
 * for two template ids, penalty and signatures, then a final provider check. The cadastre block
 * step groups each container's real estate items three ways: by identical normalised pledger
 * shares, then by total pledged share, then by cadastre territory. Nested comparators then order
 * the items within each block. The subject-to-contract-register flag is reset first and can only
 * be raised while parties are added.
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
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.Building;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ConstructionRightLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ItemOrderNumber;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateCadastreBlockP;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstatePledgeShare;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstatePledgeShareBlock;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.CorpRealEstatePledgeAgreement;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.ObjectFactory;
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
 * Document lookups, partner role splitting, code mapping and the validation checks come from
 * TemplateConverter. Both convert overloads serve the InterfaceConverter contract.
 */
public class ColmanDocumentToCorpRealEstatePledgeAgreementV2Converter extends TemplateConverter implements
		InterfaceConverter<InternalDocument, CorpRealEstatePledgeAgreement> {

	/**
	 * Used only to warn when a grouped real estate item has no property certificate.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ColmanDocumentToCorpRealEstatePledgeAgreementV2Converter.class);

	/**
	 * Creates the printout's top-level elements: the agreement itself, the current contract,
	 * property certificates and their entries, and the party containers.
	 */
	private final ObjectFactory rootObjectFactory = new ObjectFactory();

	/**
	 * Creates the cadastre blocks, pledge shares, share blocks and item order numbers of the real
	 * estate section.
	 */
	private final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ObjectFactory realEstateObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ObjectFactory();

	/**
	 * Creates the loans element when secured loans are printed.
	 */
	private final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();

	/**
	 * Creates the numerator/denominator fraction elements used for every printed pledge share.
	 */
	private final cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory stringObjectFactory = new cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory();

	/**
	 * Receives this converter as a back-reference. It converts every party, with role codes PZ, CL
	 * and CB, and the referred partners of each pledge share.
	 */
	private final ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

	/**
	 * These five code base ids feed getCdmMappedValue. The territory and city ids are also
	 * prefixed with "cscollateral/" for code element lookups. The city, site and county ids double
	 * as tags inside code element descriptions.
	 */
	private static final String CBCOL_CADASTRE_TERRITORY = "CBCOL_CadastreTerritory";

	private static final String CBCOL_COUNTY = "CBCOL_County";

	private static final String CBCOL_CADASTRE_CITY = "CBCOL_CadastreCity";

	private static final String CBCOL_CADASTRE_SITE = "CBCOL_CadastreSite";

	private static final String CBCOL_CADASTRE_CERTIFICATE_TYPE = "CBCOL_CadastreCertificateType";

	/**
	 * Looked up once when the converter is constructed. Only initCadastreBlockFromOther uses it,
	 * to read territory and city code elements.
	 */
	private final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);

	/**
	 * Untyped entry point for callers that handle templates generically; delegates to the typed
	 * convert.
	 */
	@Override
	public Object convertDocument(final InternalDocument colmanDocument) {
		return convert(colmanDocument);
	}

	@Override
	public CorpRealEstatePledgeAgreement convert(final InternalDocument colmanDocument) {
		// A fresh agreement per call, so nothing from an earlier conversion carries over.
		final CorpRealEstatePledgeAgreement crepa = rootObjectFactory.createCorpRealEstatePledgeAgreement();
		convert(colmanDocument, crepa);
		return crepa;
	}

	@Override
	public void convert(final InternalDocument colmanDocument,
			final CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement) {

		// Every later step reads this collateral or its document. Without it, conversion stops
		// with a validation error keyed cscollateral/missingCollateral.
		final Collateral collateral = getDocumentCollateral(colmanDocument);
		if (collateral == null) {
			throw new ValidationException("cscollateral/missingCollateral", false);
		}
		// The inherited split returns collateral providers, clients and co-debtors at indexes 0, 1
		// and 2. The providers are reworked below, while clients and co-debtors are passed on
		// unchanged.
		final List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		final List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		final List<PartnerRole> clientList = partnerRoleLists[1];
		final List<PartnerRole> coDebtorList = partnerRoleLists[2];

		// Reset before any party is added, because checkContractRegister only changes this flag
		// while it is false. It therefore ends true if any checked party's organisation is subject
		// to the register.
		corpRealEstatePledgeAgreement.setSubjectToContractRegister(false);

		corpRealEstatePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());

		// The returned list, not the original, is what the signatures use later. It can split
		// joint roles whose members also appear elsewhere.
		final List<PartnerRole> newCollateralProviderList = setCollateralProviders(colmanDocument, corpRealEstatePledgeAgreement, collateralProviderList);
		setClients(colmanDocument, corpRealEstatePledgeAgreement, clientList);
		setCoDebtors(colmanDocument, corpRealEstatePledgeAgreement, coDebtorList);

		corpRealEstatePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
		corpRealEstatePledgeAgreement.setReInAttachment(colmanDocument.getReInAttachment());
		corpRealEstatePledgeAgreement.setDirectSaleClarification(colmanDocument.getDirectSaleClarification());
		corpRealEstatePledgeAgreement.setElectronicPledgeErasure(colmanDocument.getElectronicPledgeErasure());
		corpRealEstatePledgeAgreement.setErasureSubByBank(colmanDocument.getErasureSubByBank());
		corpRealEstatePledgeAgreement.setEvidenceNumber(colmanDocument.getEvidenceNumber());

		corpRealEstatePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());

		setCurrentContract(corpRealEstatePledgeAgreement, colmanDocument);

		final ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
		corpRealEstatePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

		// Property certificates and cadastre blocks are both read from the document's non-deleted
		// pledge containers. The block step can throw validation errors for mixed territories or
		// an empty result.
		setPropCerts(corpRealEstatePledgeAgreement, colmanDocument);
		setCadastreBlocks(corpRealEstatePledgeAgreement, colmanDocument, clientList, coDebtorList);

		// The template definition decides whether loans are printed and whether the provider check
		// below runs.
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		if (Arrays.asList("CLCD0014", "CLCD0114").contains(
				printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
			ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter =
					new ColmanPrnSecuredLoanItemToLoanV2Converter();
			ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter =
					new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
			setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter,
					corpRealEstatePledgeAgreement, collateral);
		}

		setPenalty(colmanDocument, corpRealEstatePledgeAgreement);
		// Signatures take the reworked provider list from setCollateralProviders.
		setSignatures(corpRealEstatePledgeAgreement, colmanDocument, newCollateralProviderList);

		// validation
		if (!isEmptyRealEstateListAllowed(colmanDocument)
			&& !Arrays.asList("CLCD0116", "CLCD0117")
				.contains(printingTemplateDefinition.getPrintingTemplateDefinitionId())) {

			// Skipped for templates that allow an empty real estate list and for CLCD0116 and
			// CLCD0117. It runs on the provider list as split from the document, before the
			// rework.
			validateMandatoryMultipleCollateralProvider(collateralProviderList);
		}
	}

	private void setCurrentContract(final CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement,
			final InternalDocument colmanDocument) {
		// if all the fields of current contract are null, just do
		// not set them
		if (colmanDocument.getPrnCurrentContractName() == null
				&& colmanDocument.getPrnCurrentContractAgreementNumber() == null
				&& colmanDocument.getPrnCurrentContractSignatureDate() == null) {
			return;
		}
		// A missing name or number becomes an empty string, so the element always carries both
		// texts. The date is handed to ConverterUtil as is.
		corpRealEstatePledgeAgreement.setCurrentContract(rootObjectFactory.createCurrentContract());
		corpRealEstatePledgeAgreement
				.getCurrentContract()
				.setContractName(
						(colmanDocument.getPrnCurrentContractName() == null ? "" : colmanDocument
								.getPrnCurrentContractName()));
		corpRealEstatePledgeAgreement.getCurrentContract().setContractNumber(
				(colmanDocument.getPrnCurrentContractAgreementNumber() == null ? "" : colmanDocument
						.getPrnCurrentContractAgreementNumber()));
		corpRealEstatePledgeAgreement.getCurrentContract().setSignatureDate(
				ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
	}

	/**
	 * Initializes the cadastreBlock with values obtained from PC.
	 */
	public void initCadastreBlockFromPropertyCertificate(final RealEstateCadastreBlockP cadastreBlock,
			final PropertyCertificate propertyCertificate) {
		// A null certificate leaves the block unchanged.
		if (propertyCertificate != null) {
			// Code values are translated through getCdmMappedValue with the matching code base id;
			// the note is copied verbatim.
			cadastreBlock.setCadastreCertificateType(getCdmMappedValue(CBCOL_CADASTRE_CERTIFICATE_TYPE,
					propertyCertificate.getCadastreCertificateType()));
			cadastreBlock.setCadastreSite(getCdmMappedValue(CBCOL_CADASTRE_SITE,
					propertyCertificate.getCadastreSite()));
			cadastreBlock.setCadastreTerritory(getCdmMappedValue(CBCOL_CADASTRE_TERRITORY,
					propertyCertificate.getCadastreTerritory()));
			cadastreBlock.setCity(getCdmMappedValue(CBCOL_CADASTRE_CITY, propertyCertificate.getCity()));
			cadastreBlock.setCounty(getCdmMappedValue(CBCOL_COUNTY, propertyCertificate.getCounty()));
			cadastreBlock.setNote(propertyCertificate.getNote());
			// Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
			// so any such certificate number prints as 0. For example, "123" gives 123 and "12A"
			// gives 0.
			try {
				cadastreBlock.setOwnershipCertificateNumber(Integer.parseInt(propertyCertificate
						.getOwnershipCertificateNumber()));
			} catch (final NumberFormatException nfe) {
				cadastreBlock.setOwnershipCertificateNumber(0);
			}
			final Date date = propertyCertificate.getOwnershipCertValidityDate();
			cadastreBlock.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(date));
		}
	}

	/**
	 * Initializes the cadastreBlock with values not obtained from PC.
	 */
	public void initCadastreBlockFromOther(final RealEstateCadastreBlock cadastreBlock,
			final String cadastreTerritory, final PrnRealEstatePledgeContainer container) {
		// set defaults for blocks without PC
		// - cadastreCertificateType = PART
		// - 0
		cadastreBlock.setCadastreCertificateType(getCdmMappedValue(CBCOL_CADASTRE_CERTIFICATE_TYPE, "PART"));
		cadastreBlock.setOwnershipCertificateNumber(0);
		// The validity date is the conversion time, since no certificate supplies one.
		cadastreBlock.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(new Date()));

		// Without a territory only the defaults above are set. City, site, county and new civil
		// code stay unset.
		if (cadastreTerritory == null) {
			return;
		}

		cadastreBlock.setCadastreTerritory(getCdmMappedValue(CBCOL_CADASTRE_TERRITORY, cadastreTerritory));
		final CodeElement cadastreTerritoryCodeElement =
				codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/"+
						CBCOL_CADASTRE_TERRITORY , cadastreTerritory);
		// The territory code element's description carries tagged lists, e.g.
		// "CBCOL_CadastreCity:X;CBCOL_CadastreSite:Y", from which the city and site codes are
		// taken. A null description yields empty lists.
		final List<String> cadastreCityList = (cadastreTerritoryCodeElement.getDescription() == null
				? new ArrayList<String>()
				: getValuesForTag(cadastreTerritoryCodeElement.getDescription(), CBCOL_CADASTRE_CITY));
		final List<String> cadastreSiteList = (cadastreTerritoryCodeElement.getDescription() == null
				? new ArrayList<String>()
				: getValuesForTag(cadastreTerritoryCodeElement.getDescription(), CBCOL_CADASTRE_SITE));
		// Only the first listed site and city are used. A missing site leaves the site unset, but
		// city and county are still tried.
		final String cadastreSite = (cadastreSiteList.size() > 0 ? cadastreSiteList.get(0) : null);
		if (cadastreSite != null) {
			cadastreBlock.setCadastreSite(getCdmMappedValue(CBCOL_CADASTRE_SITE, cadastreSite));
		}
		// set CadastreCity
		final String cadastreCity = (cadastreCityList.size() > 0 ? cadastreCityList.get(0) : null);
		// Without a city, the county and new civil code stay unset.
		if (cadastreCity == null) {
			return;
		}
		cadastreBlock.setCity(getCdmMappedValue(CBCOL_CADASTRE_CITY, cadastreCity));
		// set County
		final CodeElement cadastreCityCodeElement =
				codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/"+
						CBCOL_CADASTRE_CITY , cadastreCity);
		// The county code is the city code element's description with every "CBCOL_County:"
		// removed, e.g. "CBCOL_County:Z" gives "Z". A null description gives "".
		final String cadastreCounty = (cadastreCityCodeElement.getDescription() == null
				? ""
				: cadastreCityCodeElement.getDescription().replace(CBCOL_COUNTY + ":", ""));
		if (cadastreCounty == null) {
			return;
		}
		// The container is null for the fallback block when the document has no containers. Inside
		// the grouping loop, the caller sets the new civil code again afterwards.
		if (container != null) {
			cadastreBlock.setNewCivilCode(container.getNewCivilCode());
		}

		cadastreBlock.setCounty(getCdmMappedValue(CBCOL_COUNTY, cadastreCounty));
	}

	/**
	 * Gets the comma delimited values following the given tag in a string.
	 *
	 * @param description
	 *            string to process
	 * @param tag
	 *            the tag whose values are returned
	 */
	public static List<String> getValuesForTag(final String description, final String tag) {
		// Take the description "CBCOL_CadastreCity:A,B;CBCOL_CadastreSite:C". For tag
		// CBCOL_CadastreCity, the value starts after the tag and colon, ends at the next ";" and
		// splits into ["A","B"]. For tag CBCOL_CadastreSite there is no later ";", so the value
		// runs to the end and gives ["C"].
		if (isTagPresent(description, tag)) {
			String tagWithColon = tag + ":";
			// The ";" is searched from the tag's position, so separators before the tag are
			// ignored.
			final int tagEndPos = description.indexOf(";", indexOfCaseInsensitive(description, tagWithColon));
			String valuesAsString =
					description.substring(indexOfCaseInsensitive(description, tagWithColon) + tagWithColon.length(),
							(tagEndPos != -1 ? tagEndPos : description.length()));
			if (StringUtils.isNotEmpty(valuesAsString)) {
				// Only the whole value is trimmed, not each element, so "A, B" gives "A" and " B".
				valuesAsString = valuesAsString.trim();
				// Arrays.asList returns a fixed-size list backed by the split array. Callers in
				// this class only read the first element.
				return Arrays.asList(valuesAsString.split(","));
			}
		}
		// A missing tag and an empty value both end here with the shared immutable empty list, so
		// callers must not add to the result.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Searches if the substring string is present in the string.
	 *
	 * @param description
	 *            string to be searched in
	 * @param tag
	 *            a substring to search for
	 * @return true if string tag was found, false otherwise
	 */
	public static boolean isTagPresent(final String description, final String tag) {
		// Both strings are uppercased, so the tag is detected in any letter case;
		// "cbcol_cadastrecity:A" contains tag CBCOL_CadastreCity. An empty description or tag
		// gives false.
		final String upperDesc = description.toUpperCase();
		final String upperTag = tag.toUpperCase();
		return StringUtils.isNotEmpty(description) && StringUtils.isNotEmpty(tag)
				&& (upperDesc.contains(upperTag) || description.contains(tag));
	}

	/**
	 * Tries the text as given, then all upper case, then all lower case, and returns the first
	 * index found or -1. Other mixed-case spellings are not found.
	 */
	private static int indexOfCaseInsensitive(final String inWhat, final String what) {
		int index = inWhat.indexOf(what);
		if (index == -1) {
			index = inWhat.indexOf(what.toUpperCase());
			if (index == -1) {
				index = inWhat.indexOf(what.toLowerCase());
			}
		}
		return index;
	}

	private void setCadastreBlocks(final CorpRealEstatePledgeAgreement crepa, final InternalDocument colmanDocument,
			final List<PartnerRole> clients, final List<PartnerRole> coDebtors) {
		// An existing real estate list is kept and the blocks are appended to it.
		if (crepa.getRealEstates() == null) {
			crepa.setRealEstates(realEstateObjectFactory.createRealEstateCadastreBlocks());
		}

		// One item converter is reused for all items of the document.
		final ColmanREAIToRealEstateV2Converter realEstateConverter = new ColmanREAIToRealEstateV2Converter();

		// pro kazdy realEstatePledgeContainer
		final List<PrnRealEstatePledgeContainer> containers = new ArrayList<PrnRealEstatePledgeContainer>(
				colmanDocument.getPrnRealEstatePledgeContainers());
		// Sorted by sequence on a copy, so the document's own collection keeps its order.
		// Container order fixes the order of the block sections in the output.
		Collections.sort(containers, new PrnRealEstatePledgeContainerComparatorBySeq());

		for (final PrnRealEstatePledgeContainer container : containers) {
			// A null deleted flag counts as not deleted.
			if (container.getDeleted() != null && container.getDeleted()) {
				continue;
			}
			// Blocks of one container are gathered here and sorted by territory before being
			// appended.
			final List<RealEstateCadastreBlock> thisSectionCadastreBlocks =
					new ArrayList<RealEstateCadastreBlock>();

			// nemovistim spocitejme nove podily jednotlivych statutarnich
			// zastupcu (tazatel/spoludluznik -
			// zkratka pledgeru vydeli procento vlastnictvi na dane nemovitosti
			// procentem vlastnictvi na vsech
			// nemovitostech toho zastavce

			// za prve si spocitame vlastenictvi za kazdou nemovitost
			final Map<RealEstateAssetItem, List<Pair<RealEstatePledger, ColmanFraction>>> realEstateToPledgersMap =
					Maps.newHashMap();

			// Each pledger link ties one pledger to one item, so an item with several co-owners
			// collects several pairs.
			for (final RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
				final RealEstateAssetItem item = pledger.getRealEstateAssetItem();
				List<Pair<RealEstatePledger, ColmanFraction>> pledgers = realEstateToPledgersMap.get(item);

				if (pledgers == null) {
					pledgers = Lists.newArrayList();
					realEstateToPledgersMap.put(item, pledgers);
				}
				// a user defined share from a non-deleted share container overrides the pledger's share
				String pledgeShare = pledger.getPledgeShare();
				// The loop does not stop at the first match. When several non-deleted share
				// containers refer to the same pledger id, the last one wins.
				for (final PrnRealEstatePledgeShareContainer pledgeShareContainer : container
						.getPrnRealEstatePledgeShareContainers()) {
					if (Boolean.TRUE.equals(pledgeShareContainer.getDeleted())) {
						continue;
					}
					if (pledgeShareContainer.getRealEstatePledger().getId().equals(pledger.getId())) {
						pledgeShare = pledgeShareContainer.getUserDefinedPledgeShare();
					}
				}
				// The chosen share string becomes the fraction used for both grouping and
				// printing.
				final ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(pledgeShare);
				pledgers.add(new Pair<RealEstatePledger, ColmanFraction>(pledger, fraction));
			}

			// za druhe zjistime kolik je maximalni vlastnictvi vsech pledgeru k
			// tomuz pledgerovi
			final Map<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> pledgersToItemsMap =
					Maps.newHashMap();
			// Grouping example: item X has pledgers A 1/4 and B 1/4, and item Y has A 1/2 and B
			// 1/2. X sums to 1/2, so its shares become A 1/2 and B 1/2. Y sums to 1 and is kept
			// unchanged. Both normalised lists are equal, so X and Y land in the same group.
			for (final Map.Entry<RealEstateAssetItem, List<Pair<RealEstatePledger, ColmanFraction>>> entry : realEstateToPledgersMap
					.entrySet()) {
				final RealEstateAssetItem item = entry.getKey();
				final List<Pair<RealEstatePledger, ColmanFraction>> pledgers = entry.getValue();
				// spocitejme celkovy podil vlastnictvi pledgeru
				ColmanFraction sumFraction = ColmanFraction.ZERO;
				for (final Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
					final ColmanFraction pledgerFraction = pledgerPair.getSecond();
					sumFraction = sumFraction.add(pledgerFraction);
				}

				// pokud 1, tak se nic
				// protoze zatim nevime podle ceho bude skupino, tak vytvorme
				// novy array pledgeru s koeficientem
				List<Pair<RealEstatePledger, ColmanFraction>> newPledgers;
				// A total of zero is kept too, so the division below never runs with a zero
				// divisor. A total of 1 needs no scaling.
				if (sumFraction.compareTo(ColmanFraction.ONE) == 0 || sumFraction.compareTo(ColmanFraction.ZERO) == 0) {
					// 1 = jak je
					newPledgers = pledgers;
				} else {
					// 2) jinak vsude nastavime podil dane nemovitosti lomeno
					// podil na vsech
					newPledgers = Lists.newArrayList();
					for (final Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
						final RealEstatePledger pledger = pledgerPair.getFirst();
						ColmanFraction pledgerFraction = pledgerPair.getSecond();
						pledgerFraction = pledgerFraction.divide(sumFraction);
						newPledgers.add(new Pair<RealEstatePledger, ColmanFraction>(pledger, pledgerFraction));
					}
				}

				// a najdeme - pridame
				final List<Pair<RealEstateAssetItem, ColmanFraction>> items = findPledgersToItemsValue(
						pledgersToItemsMap, newPledgers);
				// samePledgers compares pledger lists by content rather than by map key equality,
				// so items with equal normalised pledgers share one group. The item keeps its
				// un-normalised total, which becomes the share printed on its share block: 1/2 for
				// X and 1 for Y in the grouping example.
				items.add(new Pair<RealEstateAssetItem, ColmanFraction>(item, sumFraction));
			}

			// za dve sloucime nemovistni s stejnou frakci do 1 skupiny
			final Map<List<Pair<RealEstatePledger, ColmanFraction>>, Map<ColmanFraction, List<RealEstateAssetItem>>> pledgersToItemsByFractionMap =
					Maps.newHashMap();
			// Within each pledger group, items are bucketed by total share, with ColmanFraction as
			// the map key. Totals that ColmanFraction's equals and hashCode treat as equal share
			// one bucket.
			for (final Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> entry : pledgersToItemsMap
					.entrySet()) {
				final List<Pair<RealEstatePledger, ColmanFraction>> key = entry.getKey();
				final List<Pair<RealEstateAssetItem, ColmanFraction>> value = entry.getValue();
				final Map<ColmanFraction, List<RealEstateAssetItem>> map = Maps.newHashMap();
				pledgersToItemsByFractionMap.put(key, map);

				for (final Pair<RealEstateAssetItem, ColmanFraction> itemPair : value) {
					final RealEstateAssetItem item = itemPair.getFirst();
					final ColmanFraction fraction = itemPair.getSecond();
					List<RealEstateAssetItem> list = map.get(fraction);
					if (list == null) {
						list = Lists.newArrayList();
						map.put(fraction, list);
					}
					list.add(item);
				}
			}


			// All these maps are HashMaps, so groups come out in no fixed order. The sort by
			// territory at the end of the container gives the printed order.
			for (final Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, Map<ColmanFraction, List<RealEstateAssetItem>>> entry : pledgersToItemsByFractionMap
					.entrySet()) {

				RealEstateCadastreBlock cadastreBlock;

				final List<Pair<RealEstatePledger, ColmanFraction>> pledgers = entry.getKey();
				final Map<ColmanFraction, List<RealEstateAssetItem>> itemMap = entry.getValue();

				// A group without items yields no block.
				if (itemMap.size() == 0) {
					continue;
				}

				// ziskame seznam PC na danou skupinu nemovitosti
				final Map<String, PropertyCertificate> cadastreTerritoryToFirstPCMap = new HashMap<String, PropertyCertificate>();
				for (final List<RealEstateAssetItem> item0List : itemMap.values()) {
					if (item0List.size() == 0) {
						continue;
					}
					for (RealEstateAssetItem item0 : item0List) {
						final PropertyCertificate pc0 = item0.getPropertyCertificate();
						String cadastreTerritoryOfBlock = null;
						// The territory comes from the certificate or, without one, from the
						// functional unit asset of a planned lot. Other items without a
						// certificate get a null territory.
						if (pc0 != null && pc0.getCadastreTerritory() != null) {
							cadastreTerritoryOfBlock = pc0.getCadastreTerritory();
						} else {
							item0 = getImplementation(item0);
							if (item0 instanceof PlannedLot && item0.getAsset() instanceof FunctionalUnit) {
								cadastreTerritoryOfBlock =
										((FunctionalUnit) item0.getAsset()).getCadastreTerritory();
							}
						}
						// An existing entry is replaced only while it holds no certificate.
						// Territory T seen first on an item without a certificate and then on one
						// with certificate p ends as T to p.
						if ((cadastreTerritoryToFirstPCMap.containsKey(cadastreTerritoryOfBlock))
								&& (cadastreTerritoryToFirstPCMap.get(cadastreTerritoryOfBlock) != null)) {
							continue;
						}
						cadastreTerritoryToFirstPCMap.put(cadastreTerritoryOfBlock, pc0);
					}
				}
				// if item has no PC, it needs to be on the same cadastre
				// territory as others with missing PCs
				// otherwise it is not possible to create the block (it is not
				// possible to get the territory)
				if (cadastreTerritoryToFirstPCMap.size() > 1) {
					final PrintingTemplateDefinition printingTemplateDefinition =
							getPrintingTemplateDefinition(colmanDocument);
					// More than one territory, null included, is an error unless the template sets
					// split-by-territory. In that case the loop below builds one block per
					// territory.
					if (printingTemplateDefinition.getSplitByCadastreTerritory() == null
						|| !printingTemplateDefinition.getSplitByCadastreTerritory()) {
						throw new ValidationException("cscollateral/itemNotInCadastreArea", false);
					} // else -> generate several blocks, one per territory
				}

				for (final Map.Entry<String, PropertyCertificate> cTEntry : cadastreTerritoryToFirstPCMap
						.entrySet()) {
					final String cadastreTerritoryOfBlock = cTEntry.getKey();
					final PropertyCertificate pc0 = cTEntry.getValue();
					// A fresh block per territory. All blocks of the group share the same pledger
					// list and item buckets and are filtered by territory below.
					cadastreBlock = realEstateObjectFactory.createRealEstateCadastreBlock();

					// initialize cadastreBlock
					if (pc0 != null) {
						// A certificate fills the block's cadastre data. Otherwise defaults and
						// code list lookups from the territory are used.
						initCadastreBlockFromPropertyCertificate(cadastreBlock, pc0);
					} else {
						initCadastreBlockFromOther(cadastreBlock, cadastreTerritoryOfBlock, container);
					}
					// Change logs and the future-debts file number pass through
					// StringUtils.ifEmpty with null as the fallback. The main file number is
					// copied unchanged.
					cadastreBlock.setChangeLog(StringUtils.ifEmpty(container.getChangeLog(),
							null));
					cadastreBlock.setFileNumber(container.getFileNumber());
					cadastreBlock
							.setFutureDebtsChangeLog(StringUtils.ifEmpty(
									container.getFutureDebtsChangeLog(), null));
					cadastreBlock.setFutureDebtsFileNumber(StringUtils.ifEmpty(
							container.getFutureDebtsFileNumber(), null));
					cadastreBlock.setFuturePledge(container.getFuturePledge());
					// Set for every block, overriding any value from initCadastreBlockFromOther.
					cadastreBlock.setNewCivilCode(container.getNewCivilCode());
					cadastreBlock.setNegativePledge(container.getNegativePledge());
					cadastreBlock.setProhibitionOfAlienation(container.getProhibitionOfAlienation());
					cadastreBlock.setPrnAssetInsuranceRequired(container
							.getPrnAssetInsuranceRequired());

					// Sorts the group's pledger list in place by partner cluid, which fixes the
					// printed order of the pledge shares. The list is the map key itself, so
					// sorting it again for the next territory gives the same order.
					Collections.sort(pledgers, new Comparator<Pair<RealEstatePledger, ColmanFraction>>() {
						private final Comparator<PartnerRole> comparator = new PartnerRoleComparatorByCluid();

						@Override
						public int compare(final Pair<RealEstatePledger, ColmanFraction> o1,
								final Pair<RealEstatePledger, ColmanFraction> o2) {
							final PartnerRole pr1 = o1.getFirst();
							final PartnerRole pr2 = o2.getFirst();
							return comparator.compare(pr1, pr2);
						}
					});

					// A single pledger not in state IDENTIFIED suppresses the pledge share list
					// for the whole block.
					boolean hasUnIdentifiedPartner = false;

					for (final Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
						final RealEstatePledger pledger = pledgerPair.getFirst();
						if (!"IDENTIFIED".equals(pledger.getState())) {
							hasUnIdentifiedPartner = true;
						}
					}

					final PrintingTemplateDefinition printingTemplateDefinition =
							getPrintingTemplateDefinition(colmanDocument);

					// pledge shares are listed only for identified pledgers and not for these templates
					if (!hasUnIdentifiedPartner
						&& !Arrays.asList("CLCD0116", "CLCD0117").contains(
								printingTemplateDefinition.getPrintingTemplateDefinitionId())) {
						for (final Pair<RealEstatePledger, ColmanFraction> pledgerPair : pledgers) {
							final RealEstatePledger pledger = pledgerPair.getFirst();
							final ColmanFraction fraction = pledgerPair.getSecond();
							// createPledgeShare sets the pledger's raw share, which is then
							// replaced by this group's normalised fraction. Pledger A with 1/4 on
							// item X in the grouping example prints 1/2.
							final RealEstatePledgeShare share = createPledgeShare(pledger);
							share.setPledgeShare(convertFraction(fraction));
							// The share list element is created only when the first share is
							// added, so blocks without shares have none.
							if (cadastreBlock.getPledgeShares() == null) {
								cadastreBlock.setPledgeShares(realEstateObjectFactory.createRealEstatePledgeShares());
							}
							cadastreBlock.getPledgeShares().getPledgeShare().add(share);
						}
					}

					// Buckets print in the reverse of SelfComparator's order of their total
					// shares.
					final List<ColmanFraction> orderedFractions =
							new ArrayList<ColmanFraction>(itemMap.keySet());
					Collections.sort(orderedFractions, new InverseComparator<ColmanFraction>(
							new SelfComparator<ColmanFraction>()));

					for (final ColmanFraction itemKey : orderedFractions) {

						// region description to itemOrderNumbers map
						// the key in this map is description, which is the
						// same
						final Map<String, List<ItemOrderNumber>> realEstatesbyDescription =
								new HashMap<String, List<ItemOrderNumber>>();

						// Items with this total share are further grouped by additional
						// description, and each description gets its own share block.
						final List<RealEstateAssetItem> itemList = itemMap.get(itemKey);

						for (RealEstateAssetItem item : itemList) {
							// zjistime realEstate
							item = getImplementation(item);
							final PropertyCertificate pc = item.getPropertyCertificate();
							// A missing certificate is only logged; the item is still printed if
							// its territory matches the block.
							if (pc == null) {
								logger.warn("No PropertyCertificate for RealEstateAssetItem: {}", item.getId());
							}

							String cadastreTerritoryOfItem = null;
							if (pc != null && pc.getCadastreTerritory() != null) {
								cadastreTerritoryOfItem = pc.getCadastreTerritory();
							} else {
								if (item instanceof PlannedLot && item.getAsset() instanceof FunctionalUnit) {
									cadastreTerritoryOfItem =
											((FunctionalUnit) item.getAsset()).getCadastreTerritory();
								}
							}

							// Only items of the current block's territory go into it.
							// Objects.equals lets a null territory match the null-keyed block.
							if (!Objects.equals(cadastreTerritoryOfItem, cadastreTerritoryOfBlock)) {
								continue;
							}

							// The list of these is later sorted with a Comparator over RealEstate,
							// so ItemOrderNumber is a RealEstate type and the sorter's lot,
							// building and unit getters apply.
							final ItemOrderNumber realEstate = realEstateObjectFactory.createItemOrderNumber();
							realEstateConverter.convert(item, realEstate);

							// zjistime poznamku
							String additionalDescription = null;

							// The first description container referring to this item by id
							// supplies the description. Items without one stay under the null key.
							for (final PrnRealEstateAdditionalDescContainer descContainer : container
									.getPrnRealEstateAdditionalDescContainers()) {
								if (descContainer != null && descContainer.getRealEstateAssetItem() != null
									&& descContainer.getRealEstateAssetItem().getId() != null
									&& descContainer.getRealEstateAssetItem().getId().equals(item.getId())) {

									additionalDescription = descContainer.getAdditionalDescription();
									break;
								}
							}
							// HashMap accepts a null key, so all items without a description form
							// one group.
							List<ItemOrderNumber> realEstates =
									realEstatesbyDescription.get(additionalDescription);
							if (realEstates == null) {
								realEstates = Lists.newArrayList();
								realEstates.add(realEstate);
								realEstatesbyDescription.put(additionalDescription, realEstates);
							} else {
								realEstates.add(realEstate);
							}
						}
						// endregion

						// pripravime celkovy podil vlastnictvi - pridame
						// dohromady nemoviste
						for (final String description : realEstatesbyDescription.keySet()) {
							// Description groups come in HashMap order, so their share blocks have
							// no fixed order among themselves.
							final List<ItemOrderNumber> realEstates =
									realEstatesbyDescription.get(description);
							final RealEstatePledgeShareBlock shareBlock =
									realEstateObjectFactory.createRealEstatePledgeShareBlock();
							// Every share block of this bucket carries the same total share, e.g.
							// 1/2 for item X in the grouping example.
							shareBlock.setPledgeShare(convertFraction(itemKey));
							// An empty or null description leaves the element unset.
							if (StringUtils.isNotEmpty(description)) {
								shareBlock.setAdditionalDescription(description);
							}
							// Collections.sort is stable, so items the sorter rates equal keep
							// their conversion order.
							Collections.sort(realEstates, new RealEstateListSorter());
							for (final ItemOrderNumber realEstate : realEstates) {
								shareBlock.getItem().add(realEstate);
							}
							if (realEstates.size() > 0) {
								cadastreBlock.getPledgeShareBlock().add(shareBlock);
							}
						}
					}
					thisSectionCadastreBlocks.add(cadastreBlock);
				}
			}
			// Orders this container's blocks by territory; the containers themselves keep their
			// sequence order.
			Collections.sort(thisSectionCadastreBlocks, new CadastreTerritoryComparator());
			for (final RealEstateCadastreBlock cadastreBlock : thisSectionCadastreBlocks) {
				crepa.getRealEstates().getCadastreBlock().add(cadastreBlock);
			}
		}

		// add an empty block if nothing was added
		if (crepa.getRealEstates().getCadastreBlock().isEmpty()) {
			// With no block at all, the document fails unless the template allows an empty real
			// estate list.
			if (!isEmptyRealEstateListAllowed(colmanDocument)) {
				throw new ValidationException("cscollateral/missingPledgeShares", false);
			}
			// try to get territory from the collateral
			final Collateral collateral = getDocumentCollateral(colmanDocument);
			if (collateral == null) {
				throw new ValidationException("cscollateral/missingCollateral", false);
			}
			// The fallback needs the collateral asset to resolve to a functional unit with a
			// non-empty territory. Each missing piece raises its own validation error.
			CollateralAsset asset = collateral.getCollateralAsset();
			asset = getImplementation(asset);
			if (!(asset instanceof FunctionalUnit)) {
				throw new ValidationException("cscollateral/missingFunctionalUnit", false);
			}
			final String cadastreTerritoryOfAsset =
					((FunctionalUnit) asset).getCadastreTerritory();
			if (StringUtils.isEmpty(cadastreTerritoryOfAsset)) {
				throw new ValidationException("cscollateral/missingCadastreTerritory", false);
			}
			final RealEstateCadastreBlock cadastreBlock =
					realEstateObjectFactory.createRealEstateCadastreBlock();
			// The first container by sequence, deleted or not, supplies the new civil code. No
			// containers gives null.
			initCadastreBlockFromOther(cadastreBlock, cadastreTerritoryOfAsset,
					(CollectionUtils.isNotEmpty(containers) ? containers.iterator().next() : null));
			crepa.getRealEstates().getCadastreBlock().add(cadastreBlock);
		}
	}

	/**
	 * Returns the item list stored for a pledger list equal to the given one;
	 * if there is none, a new empty list is stored under the given key.
	 */
	private List<Pair<RealEstateAssetItem, ColmanFraction>> findPledgersToItemsValue(
			final Map<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> map,
			final List<Pair<RealEstatePledger, ColmanFraction>> keyToFind) {
		// Linear scan, so the cost grows with the number of groups. An unmatched list is stored as
		// given, so sorting it in place later also reorders the key.
		for (final Map.Entry<List<Pair<RealEstatePledger, ColmanFraction>>, List<Pair<RealEstateAssetItem, ColmanFraction>>> entry : map
				.entrySet()) {
			final List<Pair<RealEstatePledger, ColmanFraction>> keyInMap = entry.getKey();
			if (samePledgers(keyInMap, keyToFind)) {
				return entry.getValue();
			}
		}

		final List<Pair<RealEstateAssetItem, ColmanFraction>> items = Lists.newArrayList();
		map.put(keyToFind, items);

		return items;
	}

	private boolean samePledgers(final List<Pair<RealEstatePledger, ColmanFraction>> key1,
			final List<Pair<RealEstatePledger, ColmanFraction>> key2) {

		// Compares the lists as multisets. Each pair of key1 must consume a distinct matching pair
		// of key2, and no pair of key2 may be left over. [A 1/2, B 1/2] equals [B 1/2, A 1/2], but
		// [A 1/2] does not equal [A 1/2, B 1/2] because B is left.
		final List<Pair<RealEstatePledger, ColmanFraction>> tempKey = Lists.newArrayList(key2);

		pledgers: for (final Pair<RealEstatePledger, ColmanFraction> p1 : key1) {
			final RealEstatePledger i1 = p1.getFirst();
			final ColmanFraction f1 = p1.getSecond();

			for (final Pair<RealEstatePledger, ColmanFraction> p2 : tempKey) {
				final RealEstatePledger i2 = p2.getFirst();
				final ColmanFraction f2 = p2.getSecond();

				// Pledgers match on partner and joint partner rather than link identity, and
				// fractions match by compareTo rather than equals.
				if (partnerRoleEquals(i1, i2) && (f1.compareTo(f2) == 0)) {
					// The removal is followed at once by continuing the outer loop, so the inner
					// iterator is never advanced after tempKey changes.
					tempKey.remove(p2);
					continue pledgers;
				}
			}
			return false;
		}

		return tempKey.isEmpty();
	}

	/**
	 * Two pledger links for different items compare equal when they have the same partner and the
	 * same sjm partner.
	 */
	private boolean partnerRoleEquals(final PartnerRole pr1, final PartnerRole pr2) {
		return partnerEquals(pr1.getPartner(), pr2.getPartner())
			&& partnerEquals(pr1.getSjmPartner(), pr2.getSjmPartner());
	}

	/**
	 * Identity, including both null, gives true; a single null gives false; otherwise
	 * Partner.equals decides.
	 */
	private boolean partnerEquals(final Partner a, final Partner b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.equals(b);
	}

	/**
	 * Creates a pledge share for the pledger with the pledger's own share and its referred partners.
	 */
	private RealEstatePledgeShare createPledgeShare(final RealEstatePledger pledger) {
		final RealEstatePledgeShare share = realEstateObjectFactory.createRealEstatePledgeShare();

		// In setCadastreBlocks this fraction is replaced right after creation, so there only the
		// referred partners added below are kept.
		final BigInteger[] fractionFrom = PledgerRuleFunctions.convertStringToFractionNoReduce(pledger
				.getPledgeShare());

		final CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
		fractionTo.setDenominator(fractionFrom[0].toString());
		fractionTo.setNumerator(fractionFrom[1].toString());
		share.setPledgeShare(fractionTo);

		share.getPledger().addAll(partnerConverter.convertTo2Referred(pledger));

		return share;
	}

	/**
	 * Writes numerator and denominator as decimal strings: 1/2 gives numerator "1" and denominator
	 * "2".
	 */
	private CSCadastreFraction convertFraction(final ColmanFraction fractionFrom) {
		final CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
		fractionTo.setDenominator(fractionFrom.getDenominator().toString());
		fractionTo.setNumerator(fractionFrom.getNumerator().toString());
		return fractionTo;
	}

	/**
	 * The HashSet removes certificates shared by several items or pledgers, using
	 * PropertyCertificate equality. The print order of the certificates is unspecified.
	 */
	private void setPropCerts(final CorpRealEstatePledgeAgreement crepa, final InternalDocument colmanDocument) {
		final Set<PropertyCertificate> propertyCertificates = new HashSet<PropertyCertificate>();

		for (final PrnRealEstatePledgeContainer container : colmanDocument.getPrnRealEstatePledgeContainers()) {
			if (container.getDeleted() != null && container.getDeleted()) {
				continue;
			}
			// Links without an item or whose item has no certificate contribute nothing here.
			for (final RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
				final RealEstateAssetItem item = pledger.getRealEstateAssetItem();
				if (item != null) {
					final PropertyCertificate propCert = item.getPropertyCertificate();
					if (propCert != null) {
						propertyCertificates.add(propCert);
					}
				}
			}
		}

		for (final PropertyCertificate propertyCertificate : propertyCertificates) {
			final cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.PropertyCertificate propCertTo =
					convertPropertyCertificate(propertyCertificate);
			// Certificates without matching entries are left out. The list element appears only
			// when the first certificate is added.
			if (propCertTo != null) {
				if (crepa.getPropertyCertificates() == null) {
					crepa.setPropertyCertificates(rootObjectFactory.createPropertyCertificates());
				}
				crepa.getPropertyCertificates().getPropertyCertificate().add(propCertTo);
			}
		}
	}

	private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.PropertyCertificate convertPropertyCertificate(
			PropertyCertificate propCertFrom) {
		final cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.PropertyCertificate propCertTo =
				rootObjectFactory.createPropertyCertificate();

		boolean hasSectionC = false;
		// Persisted certificates, those with a non-null id, are reloaded through
		// PropertyCertificateManager before their entries are read. Unsaved ones are used as
		// given.
		if (propCertFrom.getId() != null) {
			final PropertyCertificateManager propertyCertificateManager =
					EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);
			propCertFrom = propertyCertificateManager.getPropertyCertificate(propCertFrom);
		}

		for (final PropertyCertificateEntry propCertEntryFrom : propCertFrom.getPropertyCertEntries()) {
			// Only entries whose section equals "4", ignoring case, are printed. If there are
			// none, the certificate is dropped by returning null.
			if ("4".equalsIgnoreCase(propCertEntryFrom.getSection())) {
				final cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.PropertyCertificateEntry propCertEntryTo =
						convertPropertyCertificateEntry(propCertEntryFrom);
				propCertTo.getPropertyCertificateEntry().add(propCertEntryTo);
				hasSectionC = true;
			}
		}
		if (!hasSectionC) {
			return null;
		}

		propCertTo.setCadastreTerritory(propCertFrom.getCadastreTerritory());
		// A null or non-numeric certificate number prints as 0, as in
		// initCadastreBlockFromPropertyCertificate.
		try {
			propCertTo.setOwnershipCertificateNumber(Integer.parseInt(propCertFrom
					.getOwnershipCertificateNumber()));
		} catch (final NumberFormatException nfe) {
			propCertTo.setOwnershipCertificateNumber(0);
		}
		final Date ocod = propCertFrom.getOwnershipCertOriginDate();
		propCertTo.setOwnershipCertOriginDate(ConverterUtil.toXMLGregorianCalendar(ocod));
		// The origin type and the entry codes below are mapped through their code bases;
		// description and procedure are copied verbatim.
		propCertTo.setOwnershipCertOriginType(getCdmMappedValue("CBCOL_PcOrigin",
				propCertFrom.getOwnershipCertOriginType()));

		return propCertTo;
	}

	private cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.PropertyCertificateEntry convertPropertyCertificateEntry(
			final PropertyCertificateEntry propCertEntryFrom) {
		final cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.PropertyCertificateEntry propCertEntryTo =
				rootObjectFactory.createPropertyCertificateEntry();

		propCertEntryTo.setDescription(propCertEntryFrom.getDescription());
		propCertEntryTo.setDocumentType(getCdmMappedValue("CBCOL_CadastreDocumentType",
				propCertEntryFrom.getDocumentType()));
		propCertEntryTo.setLegalRelationship(getCdmMappedValue("CBCOL_CadastreLegalRelType",
				propCertEntryFrom.getLegalRelationship()));
		propCertEntryTo.setProcedure(propCertEntryFrom.getProcedure());
		propCertEntryTo.setSection(getCdmMappedValue("CBCOL_PcPart", propCertEntryFrom.getSection()));

		return propCertEntryTo;
	}

	private void setPenalty(final InternalDocument colmanDocument, final CorpRealEstatePledgeAgreement crepa) {
		// A penalty already present is reused and overwritten field by field.
		if (crepa.getPenalty() == null) {
			final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory pdof =
					new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
			crepa.setPenalty(pdof.createPenaltyDefinition());
		}
		// If the amount getter raises NumberFormatException, the amount becomes zero.
		try {
			crepa.getPenalty().setAmount(colmanDocument.getPrnPenaltyAmount());
		} catch (final NumberFormatException nfe) {
			crepa.getPenalty().setAmount(BigDecimal.ZERO);
		}
		crepa.getPenalty().setCurrency(
				getCdmMappedValue("CBCOL_Currency", colmanDocument.getPrnPenaltyCurrency()));
		// A null percent stays null; otherwise it is multiplied by the inherited ONE_HUNDRED
		// constant.
		crepa.getPenalty().setPercent(
				colmanDocument.getPrnPenaltyPercent() == null
						? null
						: colmanDocument.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
	}

	/**
	 * Rebuilds provider roles so each person prints once. Roles without a joint partner are kept,
	 * a person found in two or more joint pairs prints alone, and a pair is split when one member
	 * already prints alone. Roles (A with B) and (A with C) become {A}, {B}, {C}. A single (A with
	 * B) stays a pair. (A alone) plus (A with B) become (A alone) and {B}.
	 */
	private List<PartnerRole> setCollateralProviders(final InternalDocument colmanDocument,
			final CorpRealEstatePledgeAgreement crepa, List<PartnerRole> partnerRoles) {
		// An empty list is returned as is, and no provider element is created.
		if (partnerRoles.size() == 0) {
			return partnerRoles;
		}
		// Working on a copy keeps the caller's list intact, which the final provider check still
		// reads.
		partnerRoles = new ArrayList<PartnerRole>(partnerRoles);

		final List<PartnerRole> newPartnerRoles = new ArrayList<PartnerRole>(partnerRoles.size());
		final Map<Partner, Integer> partnerCount = new HashMap<Partner, Integer>();
		Integer partnerI;
		Integer sjmPartnerI;

		// #4 najdeme lidi bez sjmPartner a pridame je do noveho seznamu
		Iterator<PartnerRole> partnerRolesIt = partnerRoles.iterator();
		while (partnerRolesIt.hasNext()) {
			final PartnerRole partnerRole = partnerRolesIt.next();
			if (partnerRole.getSjmPartner() == null) {
				// Count 2 marks the person as already printed, so any joint pair containing them
				// is split in step #6.
				partnerCount.put(partnerRole.getPartner(), 2);
				newPartnerRoles.add(partnerRole);
				partnerRolesIt.remove();
			}
		}

		// #5 nastavime pocty vyskytu jmenu z seznamu (aby se rozpoznal opakujici se sjmPartner)
		// a preskupime jmena u kterych se vyskytuji 2x
		partnerRolesIt = partnerRoles.iterator();
		while (partnerRolesIt.hasNext()) {
			final PartnerRole partnerRole = partnerRolesIt.next();

			partnerI = partnerCount.get(partnerRole.getPartner());
			if (partnerI == null) {
				partnerI = 0;
			}
			// Partner and joint partner positions share one count map. A person is added alone
			// exactly when their count first reaches 2, so a person in three pairs is added once.
			// Someone from step #4, already at 2, is not added again.
			partnerI = partnerI + 1;
			sjmPartnerI = partnerCount.get(partnerRole.getSjmPartner());
			if (sjmPartnerI == null) {
				sjmPartnerI = 0;
			}
			sjmPartnerI = sjmPartnerI + 1;
			partnerCount.put(partnerRole.getPartner(), partnerI);
			partnerCount.put(partnerRole.getSjmPartner(), sjmPartnerI);

			if (partnerI == 2) {
				// pridame cloveka, na neho uz by se nemel nalezt sjm kandidat
				final PartnerRole newPartnerRole = new PartnerRole();
				newPartnerRole.setPartner(partnerRole.getPartner());
				newPartnerRoles.add(newPartnerRole);
			}
			if (sjmPartnerI == 2) {
				// pridame sjmPartner, na neho uz by se nemel nalezt kandidat
				final PartnerRole newPartnerRole = new PartnerRole();
				newPartnerRole.setPartner(partnerRole.getSjmPartner());
				newPartnerRoles.add(newPartnerRole);
			}
		}


		// #6 projdeme si klienty
		// pokud clovek v partneru je flagnuty, tak vubec nic nemusime delat
		// pokud ne tak podle toho, jestli se jmeno bude v rest neopakuje
		partnerRolesIt = partnerRoles.iterator();
		while (partnerRolesIt.hasNext()) {
			final PartnerRole partnerRole = partnerRolesIt.next();

			partnerI = partnerCount.get(partnerRole.getPartner());
			if (partnerI == null) {
				partnerI = 0;
			}
			sjmPartnerI = partnerCount.get(partnerRole.getSjmPartner());
			if (sjmPartnerI == null) {
				sjmPartnerI = 0;
			}

			// Decisions use the final counts from step #5, so each pair is judged only after every
			// pair has been counted.
			if (partnerI < 2) {
				if (sjmPartnerI < 2) {
					// oba se nevyskytuji ve vysledku #5, tak muzeme zastupit v rolich jejich jmena
					newPartnerRoles.add(partnerRole);
				} else {
					// sjmPartner se vyskytuje ve vysledku #5, musime ho z partnera odstranit
					final PartnerRole newPartnerRole = new PartnerRole();
					newPartnerRole.setPartner(partnerRole.getPartner());
					newPartnerRoles.add(newPartnerRole);
				}
			} else if (sjmPartnerI < 2) {
				// partner se vyskytuje ve vysledku #5, musime ho z sjmPartner odstranit
				final PartnerRole newPartnerRole = new PartnerRole();
				newPartnerRole.setPartner(partnerRole.getSjmPartner());
				newPartnerRoles.add(newPartnerRole);
			} // else - nemusime nic delat
		}
		final PartnerRoleComparatorByCluid partnerRoleComparator = new PartnerRoleComparatorByCluid();
		// Sorting by cluid fixes the printed provider order.
		Collections.sort(newPartnerRoles, partnerRoleComparator);

		crepa.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		for (final PartnerRole partnerRole : newPartnerRoles) {
			final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner =
					partnerConverter.convert(partnerRole, "PZ");
			// The roles relevant for the contract register are looked up again for each party.
			if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
				checkContractRegister(partner, crepa);
			}
			crepa.getCollateralProviders().getCollateralProvider().add(partner);
		}

		return newPartnerRoles;
	}

	private void setClients(final InternalDocument colmanDocument, final CorpRealEstatePledgeAgreement crepa,
			final List<PartnerRole> partnerRoles) {
		// The inherited client check runs before any client is converted. The clients element is
		// created even for an empty list.
		validateMandatoryMultipleClient(partnerRoles);

		crepa.setClients(rootObjectFactory.createClients());
		for (final PartnerRole partnerRole : partnerRoles) {
			final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner =
					partnerConverter.convert(partnerRole, "CL");
			if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
				checkContractRegister(partner, crepa);
			}
			crepa.getClients().getClient().add(partner);
		}
	}

	private void setCoDebtors(final InternalDocument colmanDocument, final CorpRealEstatePledgeAgreement crepa,
			final List<PartnerRole> partnerRoles) {
		// The co-debtor element is created only when the optional check accepts the list.
		if (validateOptionalCoDebtor(partnerRoles)) {
			crepa.setCoDebtors(rootObjectFactory.createCoDebtors());
			for (final PartnerRole partnerRole : partnerRoles) {
				final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner =
						partnerConverter.convert(partnerRole, "CB");
				if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
					checkContractRegister(partner, crepa);
				}
				crepa.getCoDebtors().getCoDebtor().add(partner);
			}
		}
	}

	private void setLoans(
			final ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
			final ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
			final CorpRealEstatePledgeAgreement crepa,
			final Collateral collateral) {
		// Nothing is printed unless validateSecuredLoans accepts the collateral.
		if (validateSecuredLoans(collateral, true)) {
			crepa.setLoans(securedLoansObjectFactory.createLoans());
			// A sorted copy leaves the collateral's item order untouched. Deleted items are
			// skipped after sorting, with a null flag counting as not deleted.
			final List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
			Collections.sort(itemList, new MultipleComparator(
					new SecuredLoanComparatorByLoanType(), // sort by loan type first
					new SecuredLoanComparatorByLoanAgreementNumber())); // then by loan number
			for (final PrnSecuredLoanItem item : itemList) {
				if (item.isDeleted() != null && item.isDeleted())
					continue;
				crepa.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
			}
			// Sums keep the container's order and are not sorted.
			for (final PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
				if (sum.isDeleted() != null && sum.isDeleted())
					continue;
				crepa.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
			}
			crepa.getLoans().setValidToForFutureReceivables(
					ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().
					getValidToForFutureReceivables()));
			crepa.getLoans().setValidToForOtherFutureRec(
					ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
		}
	}

	private void setSignatures(final CorpRealEstatePledgeAgreement crepa, final InternalDocument colmanDocument,
			final List<PartnerRole> collateralProvidersList) {
		final PrintingTemplateDefinition printingTemplateDefinition =
				getPrintingTemplateDefinition(colmanDocument);

		final List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

		// Pledger and provider signatures, both with code PZ, are requested only when the
		// inherited signature check passes.
		if (validateSignatures(colmanDocument, false)) {
			signatureKeys.add(new Pair(RealEstatePledger.class, "PZ"));
			signatureKeys.add(new Pair(CollateralProvider.class, "PZ"));
		}
		// With no requested keys and a template that hides non-registered signatures, the
		// document's signatures are reset and none are set on the agreement. Otherwise conversion
		// runs, possibly with no keys.
		if (signatureKeys.size() <= 0 && isHideNonRegdRESignatures(colmanDocument)) {
			// reset all signatures
			ColmanSignatureToSignatureConverter.resetSignatures(colmanDocument);
		} else {
			crepa.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument,
					printingTemplateDefinition, signatureKeys, collateralProvidersList));
		}
	}

	/**
	 * Adds the real estate pledgers having a partner as collateral providers.
	 */
	@Override
	protected void addCollateralProviders(final List<PartnerRole> partners, final InternalDocument document,
			final Collateral collateral) {
		// Every pledger link with a partner is added, once per link, so a person pledging several
		// items appears several times.
		for (final PrnRealEstatePledgeContainer container : document.getPrnRealEstatePledgeContainers()) {
			for (final RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {

				final Partner partner = pledger.getPartner();
				if (partner == null) {
					continue;
				}
				partners.add(pledger);
			}
		}

		// fall back to the collateral's providers if no pledgers found
		if (partners.size() == 0) {
			// Templates allowing an empty real estate list keep an empty provider list instead of
			// falling back to the collateral's own providers.
			if (isEmptyRealEstateListAllowed(document)) {
				return;
			}
			super.addCollateralProviders(partners, document, collateral);
		}
	}

	/**
	 * A missing template definition and an unset flag both mean an empty list is not allowed.
	 */
	private boolean isEmptyRealEstateListAllowed(final InternalDocument document) {
		final PrintingTemplateDefinition printingTemplateDefinition =
				getPrintingTemplateDefinition(document);
		if (printingTemplateDefinition == null) {
			return false;
		}
		return printingTemplateDefinition.getEmptyRealEstateListAllowed() != null
			&& printingTemplateDefinition.getEmptyRealEstateListAllowed();
	}

	/**
	 * No template definition or an unset flag means signatures are not hidden.
	 */
	private boolean isHideNonRegdRESignatures(final InternalDocument document) {
		final PrintingTemplateDefinition printingTemplateDefinition =
				getPrintingTemplateDefinition(document);
		if (printingTemplateDefinition == null) {
			return false;
		}
		return printingTemplateDefinition.getHideNonRegisteredRESignatures() != null
			&& printingTemplateDefinition.getHideNonRegisteredRESignatures();
	}

	// Wrapper comparator - for CadastreBlocks
	private static class CadastreTerritoryComparator extends NullAwareComparator<RealEstateCadastreBlock> {
		public CadastreTerritoryComparator() {
			// The outer NullAwareComparator handles null blocks and the inner one null
			// territories. Non-null territories compare through SelfComparator.
			super(new Comparator<RealEstateCadastreBlock>() {
				Comparator<String> comparator = new NullAwareComparator<String>(new SelfComparator<String>());

				@Override
				public int compare(final RealEstateCadastreBlock o1, final RealEstateCadastreBlock o2) {
					final String t1 = o1.getCadastreTerritory();
					final String t2 = o2.getCadastreTerritory();
					return comparator.compare(t1, t2);
				}
			});
		}
	}

	// wrapper comparator
	private static class InverseComparator<T> implements Comparator<T> {
		private Comparator<T> comparator;

		InverseComparator(final Comparator<T> comparator) {
			this.comparator = comparator;
		}

		@Override
		public int compare(final T t1, final T t2) {
			// Negates the wrapped result to reverse the order; used for the total-share buckets of
			// a block.
			return -comparator.compare(t1, t2);
		}
	}

	// sorter of the real estates within a pledge share block
	private static class RealEstateListSorter implements Comparator<RealEstate> {
		/**
		 * Lot, building and unit numbers compare through NumberAsStringComparator, wrapped for
		 * nulls.
		 */
		private Comparator<String> numberComparator = new NullAwareComparator<String>(
				new NumberAsStringComparator());
		private Comparator<Integer> integerComparator = new SelfComparator<Integer>();

		RealEstateListSorter() {
		}

		@Override
		public int compare(final RealEstate o1, final RealEstate o2) {
			// order by sort type first, then by the numbers relevant for the type
			final RealEstateAssetItemSortType type1 = getSortType(o1);
			final RealEstateAssetItemSortType type2 = getSortType(o2);
			// Items of different categories are decided here and never reach the number
			// comparisons.
			if (type1.ordinal() < type2.ordinal()) {
				return -1;
			}
			if (type1.ordinal() > type2.ordinal()) {
				return 1;
			}
			int c;
			switch (type1) {
				// In the four lot categories, main numbers compare first and additional numbers
				// only break ties. Main 12 with additional 1 comes before main 12 with additional
				// 3, which comes before main 13.
				case LOTS_IN_CADASTRE_BUILDING_LOTS: {
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberMain(),
							o2.getLot().getCadastreLotNumberMain());
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberAdditional(),
							o2.getLot().getCadastreLotNumberAdditional());
					if (c != 0) {
						return c;
					}
					break;
				}
				case LOTS_IN_CADASTRE_LAND_LOTS: {
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberMain(),
							o2.getLot().getCadastreLotNumberMain());
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberAdditional(),
							o2.getLot().getCadastreLotNumberAdditional());
					if (c != 0) {
						return c;
					}
					break;
				}
				case LOTS_IN_SIMPLIFIED_EVIDENCE: {
					// Simplified-evidence lots compare by origin rank first, then by lot numbers.
					c = integerComparator.compare(convertCadastreLotOrigin(o1.getLot().getLotSimlifiedEvidence().getCadastreLotOrigin()),
							convertCadastreLotOrigin(o2.getLot().getLotSimlifiedEvidence().getCadastreLotOrigin()));
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberMain(),
							o2.getLot().getCadastreLotNumberMain());
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberAdditional(),
							o2.getLot().getCadastreLotNumberAdditional());
					if (c != 0) {
						return c;
					}
					break;
				}
				case ALL_REMAINING_LOTS: {
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberMain(),
							o2.getLot().getCadastreLotNumberMain());
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(
							o1.getLot().getCadastreLotNumberAdditional(),
							o2.getLot().getCadastreLotNumberAdditional());
					if (c != 0) {
						return c;
					}
					break;
				}
				case BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER: {
					c = numberComparator.compare(o1.getBuilding().getCadastreBuildingNumber(),
							o2.getBuilding().getCadastreBuildingNumber());
					if (c != 0) {
						return c;
					}
					break;
				}
				case BUILDING_UNITS: {
					c = numberComparator.compare(o1.getBuildingUnit().getCadastreBuildingUnitNumber(),
							o2.getBuildingUnit().getCadastreBuildingUnitNumber());
					if (c != 0) {
						return c;
					}
					break;
				}
				case CONSTRUCTION_RIGHTS: {
					final ConstructionRightLot lot1 = getLotFor(o1.getConstructionRight());
					final ConstructionRightLot lot2 = getLotFor(o2.getConstructionRight());

					// Rights without a lot sort after those with one; two without lots, or the
					// same lot, compare equal.
					if (lot1 == lot2) {
						return 0;
					}
					if (lot1 == null) {
						return 1;
					}
					if (lot2 == null) {
						return -1;
					}

					c = numberComparator.compare(lot1.getCadastreLotNumberMain(),
							lot2.getCadastreLotNumberMain());
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(),
							lot2.getCadastreLotNumberAdditional());
					if (c != 0) {
						return c;
					}
					break;
				}
				// No ordering inside these categories; the stable sort keeps their conversion
				// order.
				case NON_REGISTERED_REAL_ESTATES:
				case OTHER:
					break;
				case ALL_OTHER_BUILDINGS: {
					// Buildings compare by the first lot found on them, with lotless buildings
					// last.
					final BuildingLot buildingLot1 = getLotFor(o1.getBuilding());
					final BuildingLot buildingLot2 = getLotFor(o2.getBuilding());
					if (buildingLot1 == buildingLot2) {
						return 0;
					}
					if (buildingLot1 == null) {
						return 1;
					}
					if (buildingLot2 == null) {
						return -1;
					}
					c = numberComparator.compare(buildingLot1.getCadastreLotNumberMain(),
							buildingLot2.getCadastreLotNumberMain());
					if (c != 0) {
						return c;
					}
					c = numberComparator.compare(buildingLot1.getCadastreLotNumberAdditional(),
							buildingLot2.getCadastreLotNumberAdditional());
					if (c != 0) {
						return c;
					}
				}
			}

			return 0;
		}

		private int convertCadastreLotOrigin(String cadastreLotOrigin) {
			// Lot origin order: LC, RP, RER, others
			if (cadastreLotOrigin == null) {
				// Null and unknown origins share rank 4 and are then ordered by lot numbers.
				return 4;
			}
			if (cadastreLotOrigin.equals("LC")) {
				return 1;
			}
			if (cadastreLotOrigin.equals("RP")) {
				return 2;
			}
			if (cadastreLotOrigin.equals("RER")) {
				return 3;
			}
			return 4;
		}

		/**
		 * Only the first lot is used; a right without lots gives null.
		 */
		private ConstructionRightLot getLotFor(final ConstructionRight constructionRight) {
			for (final ConstructionRightLot lot : constructionRight.getLots().getLot()) {
				return lot;
			}
			return null;
		}

		/**
		 * Returns the first lot of the first cadastre block that has any, skipping blocks without
		 * lots.
		 */
		private BuildingLot getLotFor(final Building building) {
			for (final BuildingCadastreBlock cadastreBlock : building.getCadastreBlocks().getCadastreBlock()) {
				for (final BuildingLot lot : cadastreBlock.getLot()) {
					return lot;
				}
			}
			return null;
		}

		/**
		 * Declaration order is the sort order, so ALL_REMAINING_LOTS follows the building
		 * categories even though it holds lots. Reordering the constants reorders the printed
		 * items.
		 */
		private enum RealEstateAssetItemSortType {
			LOTS_IN_CADASTRE_BUILDING_LOTS,
			LOTS_IN_CADASTRE_LAND_LOTS,
			LOTS_IN_SIMPLIFIED_EVIDENCE,
			BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER,
			ALL_OTHER_BUILDINGS,
			ALL_REMAINING_LOTS,
			CONSTRUCTION_RIGHTS,
			BUILDING_UNITS,
			NON_REGISTERED_REAL_ESTATES,
			OTHER;
		}

		/**
		 * Categories are tested in the order lot, building, construction right, building unit,
		 * non-registered. A real estate with a lot is always treated as a lot, whatever else it
		 * holds.
		 */
		private RealEstateAssetItemSortType getSortType(final RealEstate realEstate) {
			if (realEstate.getLot() != null) {
				final String cadastreLotEvidenceType = realEstate.getLot().getCadastreLotEvidenceType();
				// Only PKN lots with numbering type "1" or "2" get the first two categories. Other
				// PKN lots fall through to the simplified-evidence test.
				if (cadastreLotEvidenceType != null && cadastreLotEvidenceType.equals("PKN")) {
					final String cadastreLotNumberingType = realEstate.getLot().getCadastreLotNumberingType();
					if (cadastreLotNumberingType != null) {
						if (cadastreLotNumberingType.equals("1")) {
							return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_BUILDING_LOTS;
						} else if (cadastreLotNumberingType.equals("2")) {
							return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_LAND_LOTS;
						}
					}
				}
				if (realEstate.getLot().getLotSimlifiedEvidence() != null) {
					// records starting 'LC' > 'RP' > 'RER', then sort by main number
					return RealEstateAssetItemSortType.LOTS_IN_SIMPLIFIED_EVIDENCE;
				}
				return RealEstateAssetItemSortType.ALL_REMAINING_LOTS;
			}
			if (realEstate.getBuilding() != null) {
				// Building types "1" and "2" share one category; any other or missing type goes to
				// ALL_OTHER_BUILDINGS.
				if (realEstate.getBuilding().getCadastreBuildingType() != null) {
					if (realEstate.getBuilding().getCadastreBuildingType().equals("1")) {
						return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER;
					} else if (realEstate.getBuilding().getCadastreBuildingType().equals("2")) {
						return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER;
					}
				}
				return RealEstateAssetItemSortType.ALL_OTHER_BUILDINGS;
			}
			if (realEstate.getConstructionRight() != null) {
				return RealEstateAssetItemSortType.CONSTRUCTION_RIGHTS;
			}
			if (realEstate.getBuildingUnit() != null) {
				return RealEstateAssetItemSortType.BUILDING_UNITS;
			}
			if (realEstate.getNonRegistredRealEstate() != null) {
				return RealEstateAssetItemSortType.NON_REGISTERED_REAL_ESTATES;
			}
			return RealEstateAssetItemSortType.OTHER;
		}
	}

	// compares numeric strings by value (so 1, 2, 11 sort correctly), numbers after non-numbers
	private static class NumberAsStringComparator implements Comparator<String> {
		private Comparator<String> stringComparator = new SelfComparator<String>();
		private Comparator<BigDecimal> bigDecimalComparator = new SelfComparator<BigDecimal>();

		/**
		 * "2" against "11" compares as 2 < 11, whereas plain text would put "11" first. "7"
		 * against "12a" puts "12a" first, because only "7" parses. Two non-numeric strings fall
		 * back to SelfComparator.
		 */
		@Override
		public int compare(final String o1, final String o2) {
			BigDecimal d1 = null;
			BigDecimal d2 = null;
			try {
				d1 = new BigDecimal(o1);
			} catch (final NumberFormatException e) {
			}
			try {
				d2 = new BigDecimal(o2);
			} catch (final NumberFormatException e) {
			}
			if (d1 != null) {
				if (d2 != null) {
					return bigDecimalComparator.compare(d1, d2);
				}
				return 1;
			}
			if (d2 != null) {
				return -1;
			}
			return stringComparator.compare(o1, o2);
		}
	}

	private void checkContractRegister(final cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner partner,
			final CorpRealEstatePledgeAgreement corpRealEstatePledgeAgreement) {
		// Once true, the flag is not reset here, so one party subject to the register marks the
		// whole agreement. A partner without an organisation, or with an unset flag, leaves it
		// false.
		if (!corpRealEstatePledgeAgreement.isSubjectToContractRegister()) {
			final boolean isSubjectToContractRegister =
					partner.getOrganisation() != null
						&& partner.getOrganisation().isSubjectToContractRegister() != null
						&& partner.getOrganisation().isSubjectToContractRegister();

			corpRealEstatePledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
		}
	}
}
