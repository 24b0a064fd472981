/*
 * Turns a collateral real estate asset item into the v02_02 print RealEstate element and fills at
 * most one of its branches: building unit, building, lot, construction right, planned lot or
 * non-registered real estate. convert reloads the entity and dispatches on its concrete subclass
 * to one of the private converters. Those converters follow relationships of type "P" to related
 * lots, buildings and construction rights. Each registry real estate is resolved to its asset item
 * through the property certificate manager where one matches, and the registry object itself is
 * converted when none does. Code values go through named CDM mapping tables, and lots are grouped
 * into cadastre blocks by territory and sorted with the nested comparators. Missing mandatory data
 * raises ValidationException, and no state is kept between calls beyond the final collaborators.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.HasCadastreBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.Building;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingUnit;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingUnitBuilding;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingUnitConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.BuildingUnitLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.CadastreBuildingNumber;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ConstructionRightLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.Lot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.LotBuilding;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.LotSimlifiedEvidence;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.NRRECadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.NonExistentRELot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.NonRegistredRealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateCadastreBlockP;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateGeometricScheme;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.SelfComparator;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

@ModelConverter(sourceClass = RealEstateAssetItem.class, destinationClass = RealEstate.class)
public class ColmanREAIToRealEstateV2Converter extends AbstractConverter implements
		InterfaceConverter<RealEstateAssetItem, RealEstate> {

	public static final String IS_WITHIN = "P";

	/**
	 * Factory for every v02_02 realestate element this converter builds, from the top-level
	 * RealEstate down to lots, blocks and geometric schemes.
	 */
	private final ObjectFactory realEstateObjectFactory;
	/**
	 * String-type factory; here it is used only to build the CSCadastreFraction that holds a
	 * building unit's co-ownership share.
	 */
	private final cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory stringObjectFactory;
	/**
	 * Used only for initCadastreBlockFromPropertyCertificate, which fills a new cadastre block
	 * from the property certificate of the first lot grouped into it.
	 */
	private final ColmanDocumentToCorpRealEstatePledgeAgreementV2Converter corpRealEstatePledgeAgreementConverter;
	/**
	 * Links the two models: it lists the asset items and the registry real estates attached to a
	 * property certificate, which getREAIFromRealEstate and getRealEstateFromREAI match by real
	 * estate ID.
	 */
	private final PropertyCertificateManager propertyCertificateManager;

	public ColmanREAIToRealEstateV2Converter() {
		this.realEstateObjectFactory = new ObjectFactory();
		this.stringObjectFactory = new cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory();
		this.corpRealEstatePledgeAgreementConverter = new ColmanDocumentToCorpRealEstatePledgeAgreementV2Converter();
		// The EJB is looked up once per converter instance, not on every conversion call.
		this.propertyCertificateManager = EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);
	}

	/**
	 * Creates an empty RealEstate and fills it in place; if the source matches none of the handled
	 * subclasses, the returned element stays empty.
	 */
	public RealEstate convert(RealEstateAssetItem source) {
		RealEstate result = realEstateObjectFactory.createRealEstate();
		convert(source, result);
		return result;
	}

	public void convert(RealEstateAssetItem source, RealEstate result) {
		// Unwraps the holder before the id check, so the rest of the method works on the asset
		// item itself.
		source = TemplateConverter.getImplementation((BusinessEntityHolder) source);
		// A persisted item is reloaded by id so that its relationship collections can be
		// navigated; an item without an id is converted as it was passed in.
		if (source.getId() != null) {
			source = EJBHelper.getInstance().getEjb(CrudManager.class).find(RealEstateAssetItem.class, source.getId());
			// Initializing and then unwrapping a Hibernate proxy makes the instanceof checks below
			// test the real subclass, because a proxy class does not match the entity subclasses.
			Hibernate.initialize(source);
			if (source instanceof HibernateProxy)
				source = (RealEstateAssetItem) ((HibernateProxy) source).getHibernateLazyInitializer().getImplementation();
		}

		// The first matching branch wins and sets exactly one child of result, with
		// BuildingUnitREAI tested before BuildingREAI. A source that matches no branch, including
		// a null left by a failed reload, leaves result untouched.
		if (source instanceof BuildingUnitREAI) {
			BuildingUnit unitResult = convertBuildingUnit((BuildingUnitREAI) source);
			result.setBuildingUnit(unitResult);
		} else if (source instanceof BuildingREAI) {
			Building buildingResult = convertBuilding((BuildingREAI) source);
			result.setBuilding(buildingResult);
		} else if (source instanceof LotREAI) {
			Lot lotResult = convertLot((LotREAI) source);
			result.setLot(lotResult);
		} else if (source instanceof ConstructionRightREAI) {
			ConstructionRight rightResult = convertConstructionRight((ConstructionRightREAI) source);
			result.setConstructionRight(rightResult);
		} else if (source instanceof PlannedLot) {
			PlannedLot plannedLotSource = (PlannedLot) source;
			cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.PlannedLot plannedLotResult = convertPlannedLot(plannedLotSource);
			result.setPlannedLot(plannedLotResult);
		} else if (source instanceof NonRegisteredREAI) {
			NonRegisteredREAI nonRegSource = (NonRegisteredREAI) source;
			NonRegistredRealEstate nonRegResult = convertNonRegisteredRealEstate(nonRegSource);
			result.setNonRegistredRealEstate(nonRegResult);
		}
	}

	/**
	 * Wraps the in-place form with a fresh Building element, which is then placed directly under
	 * RealEstate.
	 */
	private Building convertBuilding(BuildingREAI source) {
		Building result = realEstateObjectFactory.createBuilding();
		
	      convertBuilding(source, result); 
	      
	      return result;
	}
	
	/**
	 * Fails fast when the building type is missing, before anything is written to result; the
	 * description goes into the message parameters.
	 */
	private void convertBuilding(BuildingREAI source, Building result) {
		if (source.getCadastreBuildingType() == null) {
			throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[] { source.getDescription() });
		}
		
		// The building number is copied as it is, while type, usage, city part and real estate
		// type are each translated through their own CDM mapping table.
		result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
		
		result.setCadastreBuildingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
		
		result.setCadastreBuildingUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
		
		result.setCadastreCityPart(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));
		
		result.setRealEstateType(TemplateConverter.<String>getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));
		
		// Merges the item's building numbers into result in building-number order and skips any
		// pair of number and city part that is already present. The container is created only when
		// missing, so numbers already on a passed-in result are kept and deduplicated against.
		if (!source.getReBuildingNumReai().isEmpty()) {
			if (result.getCadastreBuildingNumbers() == null)
				result.setCadastreBuildingNumbers(this.realEstateObjectFactory.createCadastreBuildingNumbers()); 
			for (Iterator<RealEstateBuildingNumberREAI> iterator = getSortedBuildingNumbers(source.getReBuildingNumReai()).iterator(); iterator.hasNext(); ) {
				RealEstateBuildingNumberREAI rebn = iterator.next();
				String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
				// The city part is mapped before the comparison because the stored entries hold
				// mapped values; comparing the raw code with a stored mapped value would fail to
				// match the entry already in the list.
				String cadastreCityPart = TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());
				boolean exists = false;
				for (CadastreBuildingNumber existingBuildingNumber : result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
					String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
					String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();
					// Example: two entities ("12", X) and ("12", X) whose X maps to the same value
					// produce one entry, while ("12", X) and ("12", Y) produce two.
					if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
						exists = true;
						break;
					} 
				} 
				if (!exists) {
					CadastreBuildingNumber cbn = this.realEstateObjectFactory.createCadastreBuildingNumber();
					cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
					cbn.setCadastreCityPart(cadastreCityPart);
					result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
				} 
			} 
		} 
		// Blocks are appended to an existing container, never replacing it, so a result that
		// already has blocks keeps them.
		if (result.getCadastreBlocks() == null)
			result.setCadastreBlocks(this.realEstateObjectFactory.createBuildingCadastreBlocks()); 
		// Every building must reach at least one lot through a "P" relationship; with none, the
		// conversion stops with missingLotsForBuilding.
		List<BuildingCadastreBlock> cadastreBlocks = formBuildingCadastreBlocks(source);
		if (cadastreBlocks.size() == 0)
			throw new ValidationException("cscollateral/missingLotsForBuilding", false, new Object[0]); 
		result.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
	}
	
	/**
	 * Registry-model twin of the method above. It reads getCadastreBuildingNumbers instead of
	 * getReBuildingNumReai and groups lots through RealEstateRelationship; the output and
	 * validation are otherwise the same.
	 */
	private void convertBuilding(cz.talberia.colman.model.collateralsandassets.realestate.Building source, Building result) {
		if (source.getCadastreBuildingType() == null) {
			throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[] { source.getDescription() });
		}
		
		result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
		
		result.setCadastreBuildingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
		
		result.setCadastreBuildingUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
		
		result.setCadastreCityPart(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));
		
		result.setRealEstateType(TemplateConverter.<String>getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));
		
		if (!source.getCadastreBuildingNumbers().isEmpty()) {
			if (result.getCadastreBuildingNumbers() == null)
				result.setCadastreBuildingNumbers(this.realEstateObjectFactory.createCadastreBuildingNumbers()); 
			for (Iterator<RealEstateBuildingNumber> iterator = getSortedBuildingNumbers(source.getCadastreBuildingNumbers()).iterator(); iterator.hasNext(); ) {
				RealEstateBuildingNumber rebn = iterator.next();
				String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
				String cadastreCityPart = TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());
				boolean exists = false;
				for (CadastreBuildingNumber existingBuildingNumber : result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
					String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
					String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();
					if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
						exists = true;
						break;
					} 
				} 
				if (!exists) {
					CadastreBuildingNumber cbn = this.realEstateObjectFactory.createCadastreBuildingNumber();
					cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
					cbn.setCadastreCityPart(cadastreCityPart);
					result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
				} 
			} 
		} 
		if (result.getCadastreBlocks() == null) {
			result.setCadastreBlocks(this.realEstateObjectFactory.createBuildingCadastreBlocks()); 
		}
		List<BuildingCadastreBlock> cadastreBlocks = formBuildingCadastreBlocks(source);
		if (cadastreBlocks.size() == 0)
			throw new ValidationException("cscollateral/missingLotsForBuilding", false, new Object[0]); 
		result.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
	}
	
	/**
	 * LotBuilding form, used when a building hangs under a lot. It sets neither cadastre blocks
	 * nor real estate type, so converting a lot's building never leads back into lot conversion.
	 */
	private void convertBuilding(BuildingREAI source, LotBuilding result) {
		if (source.getCadastreBuildingType() == null) {
			throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[] { source.getDescription() });
		}
		
		result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
		
		result.setCadastreBuildingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
		
		result.setCadastreBuildingUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
		
		result.setCadastreCityPart(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));
		
		if (!source.getReBuildingNumReai().isEmpty()) {
			if (result.getCadastreBuildingNumbers() == null)
				result.setCadastreBuildingNumbers(this.realEstateObjectFactory.createCadastreBuildingNumbers()); 
			for (Iterator<RealEstateBuildingNumberREAI> iterator = getSortedBuildingNumbers(source.getReBuildingNumReai()).iterator(); iterator.hasNext(); ) {
				RealEstateBuildingNumberREAI rebn = iterator.next();
				String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
				String cadastreCityPart = TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());
				boolean exists = false;
				for (CadastreBuildingNumber existingBuildingNumber : result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
					String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
					String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();
					if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
						exists = true;
						break;
					} 
				} 
				if (!exists) {
					CadastreBuildingNumber cbn = this.realEstateObjectFactory.createCadastreBuildingNumber();
					cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
					cbn.setCadastreCityPart(cadastreCityPart);
					result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
				} 
			} 
		} 


	}
	
	
	/**
	 * Registry-model twin of the LotBuilding form: the same mapped fields and deduplicated
	 * building numbers, and again no cadastre blocks.
	 */
	private void convertBuilding(cz.talberia.colman.model.collateralsandassets.realestate.Building source, LotBuilding result) {
		if (source.getCadastreBuildingType() == null) {
			throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[] { source.getDescription() });
		}

		result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
		
		result.setCadastreBuildingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));

		result.setCadastreBuildingUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));

		result.setCadastreCityPart(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));


		if (!source.getCadastreBuildingNumbers().isEmpty()) {
			if (result.getCadastreBuildingNumbers() == null)
				result.setCadastreBuildingNumbers(this.realEstateObjectFactory.createCadastreBuildingNumbers()); 
			for (Iterator<RealEstateBuildingNumber> iterator = getSortedBuildingNumbers(source.getCadastreBuildingNumbers()).iterator(); iterator.hasNext(); ) {
				RealEstateBuildingNumber rebn = iterator.next();
				String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
				String cadastreCityPart = TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());
				boolean exists = false;
				for (CadastreBuildingNumber existingBuildingNumber : result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
					String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
					String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();
					if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
						exists = true;
						break;
					} 
				} 
				if (!exists) {
					CadastreBuildingNumber cbn = this.realEstateObjectFactory.createCadastreBuildingNumber();
					cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
					cbn.setCadastreCityPart(cadastreCityPart);
					result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
				} 
			} 
		} 

	}
	
	
	
	/**
	 * Collects the building's lots into one cadastre block per cadastre territory of the lot's
	 * property certificate. Each lot is converted from its asset item when the registry lot has
	 * one, and from the registry lot otherwise.
	 */
	private List<BuildingCadastreBlock> formBuildingCadastreBlocks(BuildingREAI source) {
		Map<String, BuildingCadastreBlock> areaToBlockMap = new HashMap<String, BuildingCadastreBlock>();
		// Only relationships of type "P" that start at this building are followed; any other type
		// is skipped.
		for (RealEstateRelationshipREAI rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			// A null here means the registry real estate has no matching asset item on its
			// certificate, and the registry object is converted instead.
			RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
					cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstateTo;
					BuildingLot lotResult = this.realEstateObjectFactory.createBuildingLot();
					convertLot(lotSource, (Lot)lotResult);
					PropertyCertificate pc = getPropertyCertificate((cz.talberia.colman.model.collateralsandassets.realestate.RealEstate)lotSource);
					// The territory is the grouping key. Lots without a certificate get a null
					// key, which HashMap accepts, so all such lots share a single block.
					String area = (pc == null) ? null : pc.getCadastreTerritory();
					// The first lot of a territory creates and initializes that territory's block,
					// and later lots only append. Example: lots in territories A, B and A give two
					// blocks, A holding two lots and B holding one.
					if (!areaToBlockMap.containsKey(area)) {
						BuildingCadastreBlock cb = this.realEstateObjectFactory.createBuildingCadastreBlock();
						this.corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate((RealEstateCadastreBlockP)cb, pc);
						areaToBlockMap.put(area, cb);
					} 
					areaToBlockMap.get(area).getLot().add(lotResult);
				} 
				// Registry targets that are not lots, such as other buildings, add nothing to the
				// blocks.
				continue;
			} 
			// Asset-item targets other than LotREAI are ignored in the same way.
			if (realEstateAssetItemTo instanceof LotREAI) {
				LotREAI lotSource = (LotREAI)realEstateAssetItemTo;
				BuildingLot lotResult = this.realEstateObjectFactory.createBuildingLot();
				convertLot(lotSource, (Lot)lotResult);
				PropertyCertificate pc = getPropertyCertificate(lotSource);
				String area = (pc == null) ? null : pc.getCadastreTerritory();
				if (!areaToBlockMap.containsKey(area)) {
					BuildingCadastreBlock cb = this.realEstateObjectFactory.createBuildingCadastreBlock();
					this.corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate((RealEstateCadastreBlockP)cb, pc);
					areaToBlockMap.put(area, cb);
				} 
				areaToBlockMap.get(area).getLot().add(lotResult);
			} 
		} 
		// HashMap order is arbitrary, so blocks are sorted by territory and the lots in each block
		// by RealEstateDefinitionComparator to give stable printed output.
		List<BuildingCadastreBlock> ret = new ArrayList<BuildingCadastreBlock>(areaToBlockMap.values());
		Collections.sort(ret, new CadastreBlockComparatorByCadastreTerritory());
		for (BuildingCadastreBlock elem : ret)
			Collections.sort(elem.getLot(), new RealEstateDefinitionComparator()); 
		return ret;
	}

	/**
	 * Registry-model twin of the grouping above. It reads RealEstateRelationship and resolves each
	 * target through getREAIFromRealEstate before wrapping it with getImplementation.
	 */
	private List<BuildingCadastreBlock> formBuildingCadastreBlocks(cz.talberia.colman.model.collateralsandassets.realestate.Building source) {
		Map<String, BuildingCadastreBlock> areaToBlockMap = new HashMap<String, BuildingCadastreBlock>();
		for (RealEstateRelationship rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem reai = getREAIFromRealEstate(realEstateTo);
			RealEstateAssetItem realEstateAssetItemTo = getImplementation(reai, RealEstateAssetItem.class);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
					cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstateTo;
					BuildingLot lotResult = this.realEstateObjectFactory.createBuildingLot();
					convertLot(lotSource, (Lot)lotResult);
					PropertyCertificate pc = getPropertyCertificate((cz.talberia.colman.model.collateralsandassets.realestate.RealEstate)lotSource);
					String area = (pc == null) ? null : pc.getCadastreTerritory();
					if (!areaToBlockMap.containsKey(area)) {
						BuildingCadastreBlock cb = this.realEstateObjectFactory.createBuildingCadastreBlock();
						this.corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate((RealEstateCadastreBlockP)cb, pc);
						areaToBlockMap.put(area, cb);
					} 
					areaToBlockMap.get(area).getLot().add(lotResult);
				} 
				continue;
			} 
			if (realEstateAssetItemTo instanceof LotREAI) {
				LotREAI lotSource = (LotREAI)realEstateAssetItemTo;
				BuildingLot lotResult = this.realEstateObjectFactory.createBuildingLot();
				convertLot(lotSource, (Lot)lotResult);
				PropertyCertificate pc = getPropertyCertificate(lotSource);
				String area = (pc == null) ? null : pc.getCadastreTerritory();
				if (!areaToBlockMap.containsKey(area)) {
					BuildingCadastreBlock cb = this.realEstateObjectFactory.createBuildingCadastreBlock();
					this.corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate((RealEstateCadastreBlockP)cb, pc);
					areaToBlockMap.put(area, cb);
				} 
				areaToBlockMap.get(area).getLot().add(lotResult);
			} 
		} 
		List<BuildingCadastreBlock> ret = new ArrayList<BuildingCadastreBlock>(areaToBlockMap.values());
		Collections.sort(ret, new CadastreBlockComparatorByCadastreTerritory());
		for (BuildingCadastreBlock elem : ret)
			Collections.sort(elem.getLot(), new RealEstateDefinitionComparator()); 
		return ret;
	}

	/**
	 * A building unit is printed with exactly one of three anchors, chosen from what is recorded
	 * as part of its building: the unit's lots alone, the building plus lots, or a construction
	 * right plus lots. Afterwards one lot carrying a building is picked as lotWithBuilding.
	 */
	private BuildingUnit convertBuildingUnit(BuildingUnitREAI source) {
		BuildingUnit result = this.realEstateObjectFactory.createBuildingUnit();
		// The unit number is mandatory and is checked before any relationship is followed.
		if (source.getCadastreBuildingUnitNumber() == null)
			throw new ValidationException("cscollateral/cadastreBuildingUnitNumberMissing", false, new Object[] { source.getDescription() }); 
		// Variables come in pairs: those without a suffix hold asset items, and those ending in 2
		// hold registry entities used when no asset item matches.
		BuildingREAI buildingOfBuildingUnit = null;
		cz.talberia.colman.model.collateralsandassets.realestate.Building buildingOfBuildingUnit2 = null;
		Set<LotREAI> lotsOfBuildingUnit = new HashSet<LotREAI>();
		Set<LotREAI> allLotsOfBuildingUnit = new HashSet<LotREAI>();
		Set<cz.talberia.colman.model.collateralsandassets.realestate.Lot> lotsOfBuildingUnit2 = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.Lot>();
		Set<cz.talberia.colman.model.collateralsandassets.realestate.Lot> allLotsOfBuildingUnit2 = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.Lot>();
		Set<LotREAI> lotsPartOfBuilding = new HashSet<LotREAI>();
		ConstructionRightREAI constructionRightPartOfBuilding = null;
		Set<cz.talberia.colman.model.collateralsandassets.realestate.Lot> lotsPartOfBuilding2 = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.Lot>();
		cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight constructionRightPartOfBuilding2 = null;
		// First pass, over the unit's outgoing relationships. It finds the unit's building, which
		// must be related with "P", and its lots, which may have any relationship type.
		for (RealEstateRelationshipREAI rel : source.getRealEstateRelFrom()) {
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
					if (!"P".equals(rel.getRealEstateRelationshipType()))
						continue; 
					// If several "P" buildings exist, the last one iterated is kept.
					buildingOfBuildingUnit2 = (cz.talberia.colman.model.collateralsandassets.realestate.Building)realEstateTo;
					continue;
				} 
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
					// Every related lot is recorded. The narrower set also takes lots whose
					// relationship is "P" or whose unit type code is "3".
					allLotsOfBuildingUnit2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstateTo);
					if ("P".equals(rel.getRealEstateRelationshipType()) || "3".equals(source.getCadastreBuildingUnitType()))
						lotsOfBuildingUnit2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstateTo); 
				} 
				continue;
			} 
			if (realEstateAssetItemTo instanceof BuildingREAI) {
				if (!"P".equals(rel.getRealEstateRelationshipType()))
					continue; 
				buildingOfBuildingUnit = (BuildingREAI)realEstateAssetItemTo;
				// The registry counterpart is looked up even when the building was found as an
				// asset item, because the second pass walks the registry building's relationships.
				buildingOfBuildingUnit2 = (cz.talberia.colman.model.collateralsandassets.realestate.Building)getRealEstateFromREAI(buildingOfBuildingUnit);
				continue;
			} 
			if (realEstateAssetItemTo instanceof LotREAI) {
				allLotsOfBuildingUnit.add((LotREAI)realEstateAssetItemTo);
				if ("P".equals(rel.getRealEstateRelationshipType()) || "3".equals(source.getCadastreBuildingUnitType()))
					lotsOfBuildingUnit.add((LotREAI)realEstateAssetItemTo); 
			} 
		} 
		// Second pass, over relationships pointing at the building. Only "P" with partOf set to
		// TRUE counts, and a null partOf is treated as false. It finds a construction right or
		// lots that are part of the building.
		if (buildingOfBuildingUnit2 != null)
			for (RealEstateRelationship rel : buildingOfBuildingUnit2.getRealEstateRelTo()) {
				if (!"P".equals(rel.getRealEstateRelationshipType()) || rel.getPartOf() == null || !rel.getPartOf().booleanValue())
					continue; 
				cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate2From = getImplementation(rel.getRealEstateFrom(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
				RealEstateAssetItem realEstateAssetItem2From = getREAIFromRealEstate(realEstate2From);
				if (realEstateAssetItem2From == null) {
					if (realEstate2From instanceof cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight) {
						// Later construction rights overwrite earlier ones, so only one is kept
						// per model.
						constructionRightPartOfBuilding2 = (cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight)realEstate2From;
						continue;
					} 
					if (realEstate2From instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot)
						lotsPartOfBuilding2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstate2From); 
					continue;
				} 
				if (realEstateAssetItem2From instanceof ConstructionRightREAI) {
					constructionRightPartOfBuilding = (ConstructionRightREAI)realEstateAssetItem2From;
					continue;
				} 
				if (realEstateAssetItem2From instanceof LotREAI)
					lotsPartOfBuilding.add((LotREAI)realEstateAssetItem2From); 
			}  
		// Case one: the building has part-of lots, so the unit lists all its lots and neither a
		// building nor a construction right is set on the unit.
		if (lotsPartOfBuilding.size() > 0 || lotsPartOfBuilding2.size() > 0) {
			for (LotREAI lot : allLotsOfBuildingUnit) {
				BuildingUnitLot lotResult = this.realEstateObjectFactory.createBuildingUnitLot();
				convertLotWithBuildingUnit(lot, (Lot)lotResult, source);
				if (result.getLots() == null)
					result.setLots(this.realEstateObjectFactory.createBuildingUnitLots()); 
				result.getLots().getLot().add(lotResult);
			} 
			for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot : allLotsOfBuildingUnit2) {
				BuildingUnitLot lotResult = this.realEstateObjectFactory.createBuildingUnitLot();
				convertLot(lot, (Lot)lotResult);
				if (result.getLots() == null)
					result.setLots(this.realEstateObjectFactory.createBuildingUnitLots()); 
				result.getLots().getLot().add(lotResult);
			} 
		} else if (constructionRightPartOfBuilding == null && constructionRightPartOfBuilding2 == null) {
			BuildingUnitBuilding buildingResult = this.realEstateObjectFactory.createBuildingUnitBuilding();
			// When the building was found through an asset item, that form is converted in
			// preference to the registry entity.
			if (buildingOfBuildingUnit != null)
				convertBuilding(buildingOfBuildingUnit, buildingResult); 
			else if (buildingOfBuildingUnit2 != null)
				convertBuilding(buildingOfBuildingUnit2, buildingResult); 
			else
				throw new ValidationException("cscollateral/cadastreBuildingUnitBuildingMissing", false, new Object[] { source.getDescription() }); 
			result.setBuilding(buildingResult);
			// Each lot of the unit is converted with the unit as context, so that a lot with
			// several buildings can pick the one that contains this unit.
			for (LotREAI lot : allLotsOfBuildingUnit) {
				BuildingUnitLot lotResult = this.realEstateObjectFactory.createBuildingUnitLot();
				convertLotWithBuildingUnit(lot, (Lot)lotResult, source);
				if (result.getLots() == null)
					result.setLots(this.realEstateObjectFactory.createBuildingUnitLots()); 
				result.getLots().getLot().add(lotResult);
			} 
			for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot : allLotsOfBuildingUnit2) {
				BuildingUnitLot lotResult = this.realEstateObjectFactory.createBuildingUnitLot();
				convertLot(lot, (Lot)lotResult);
				if (result.getLots() == null)
					result.setLots(this.realEstateObjectFactory.createBuildingUnitLots()); 
				result.getLots().getLot().add(lotResult);
			} 
		} else {
			// Case three: a construction right is part of the building. The asset-item right is
			// used when present, otherwise the registry right, which must then be non-null to
			// reach this branch.
			if (constructionRightPartOfBuilding != null) {
				BuildingUnitConstructionRight rightResult = this.realEstateObjectFactory.createBuildingUnitConstructionRight();
				convertConstructionRight(constructionRightPartOfBuilding, (ConstructionRight)rightResult);
				result.setConstructionRight(rightResult);
			} else {
				BuildingUnitConstructionRight rightResult = this.realEstateObjectFactory.createBuildingUnitConstructionRight();
				convertConstructionRight(constructionRightPartOfBuilding2, (ConstructionRight)rightResult);
				result.setConstructionRight(rightResult);
			} 
			for (LotREAI lot : allLotsOfBuildingUnit) {
				BuildingUnitLot lotResult = this.realEstateObjectFactory.createBuildingUnitLot();
				convertLotWithBuildingUnit(lot, (Lot)lotResult, source);
				if (result.getLots() == null)
					result.setLots(this.realEstateObjectFactory.createBuildingUnitLots()); 
				result.getLots().getLot().add(lotResult);
			} 
			for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot : allLotsOfBuildingUnit2) {
				BuildingUnitLot lotResult = this.realEstateObjectFactory.createBuildingUnitLot();
				convertLot(lot, (Lot)lotResult);
				if (result.getLots() == null)
					result.setLots(this.realEstateObjectFactory.createBuildingUnitLots()); 
				result.getLots().getLot().add(lotResult);
			} 
		} 
		// Picking lotWithBuilding happens only when some lots were attached; a unit with no lots
		// gets none.
		if (result.getLots() != null) {
			String lotNumberMain = null;
			String lotNumberAdditional = null;
			// Reference lot numbers come only from part-of lots, that is in case one; when there
			// are several, the lot taken follows HashSet iteration order, and asset-item lots win
			// over registry lots.
			if (lotsPartOfBuilding.size() > 0 || lotsPartOfBuilding2.size() > 0) {
				if (lotsPartOfBuilding.size() > 0) {
					LotREAI firstLotREAI = lotsPartOfBuilding.iterator().next();
					lotNumberMain = firstLotREAI.getCadastreLotNumberMain();
					lotNumberAdditional = firstLotREAI.getCadastreLotNumberAdditional();
				} else if (lotsPartOfBuilding2.size() > 0) {
					cz.talberia.colman.model.collateralsandassets.realestate.Lot firstLot = lotsPartOfBuilding2.iterator().next();
					lotNumberMain = firstLot.getCadastreLotNumberMain();
					lotNumberAdditional = firstLot.getCadastreLotNumberAdditional();
				} 
			}
			// Sorting happens first, so "first lot with a building" means first in comparator
			// order, and the sort stays in result.
			Collections.sort(result.getLots().getLot(), new RealEstateDefinitionComparator());
			BuildingUnitLot lotWithBuilding = null;
			// Example: sorted lots L1 (no building), L2 (building, number 5) and L3 (building,
			// number 7) with reference main number 7 gives L3. With no reference number, L2 is
			// taken. If no lot matches the reference, the last lot with a building wins.
			for (BuildingUnitLot lot : result.getLots().getLot()) {
				if (lot.getLotBuilding() == null)
					continue; 
				lotWithBuilding = lot;
				if (lotNumberMain == null)
					break; 
				if (StringUtils.isEqual(lotNumberMain, lot.getCadastreLotNumberMain()) && StringUtils.isEqual(lotNumberAdditional, lot.getCadastreLotNumberAdditional()))
					break; 
			} 
			if (lotWithBuilding != null)
				result.setLotWithBuilding(lotWithBuilding); 
		} 
		// Plain numbers are copied as they are, while unit type, unit usage and real estate type
		// go through CDM mappings.
		result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
		result.setCadastreBuildingUnitNumber(source.getCadastreBuildingUnitNumber());
		result.setCadastreBuildingUnitType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingUnitType", source.getCadastreBuildingUnitType()));
		result.setCadastreBuildingUnitUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreBuildingUnitUsage", source.getCadastreBuildingUnitUsage()));
		// The helper's array holds the numerator at index 0 and the denominator at index 1; both
		// are written out as decimal strings.
		BigInteger[] fractionFrom = PledgerRuleFunctions.convertStringToFractionNoReduce(source.getCoownershipShare());
		CSCadastreFraction fractionTo = this.stringObjectFactory.createCSCadastreFraction();
		fractionTo.setNumerator(fractionFrom[0].toString());
		fractionTo.setDenominator(fractionFrom[1].toString());
		result.setCoownershipShare(fractionTo);
		result.setRealEstateType(TemplateConverter.<String>getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));
		return result;
	}

	/**
	 * Wraps the in-place construction-right conversion with a fresh ConstructionRight element for
	 * the top-level RealEstate.
	 */
	private ConstructionRight convertConstructionRight(ConstructionRightREAI source) {
		ConstructionRight result = this.realEstateObjectFactory.createConstructionRight();
		convertConstructionRight(source, result);
		return result;
	}
	
	/**
	 * Builds the construction right's lot list from its "P" relationships, using the asset-item
	 * lot when one matches and the registry lot otherwise. It needs at least one lot.
	 */
	private void convertConstructionRight(ConstructionRightREAI source, ConstructionRight result) {
		if (result.getLots() == null)
			result.setLots(this.realEstateObjectFactory.createConstructionRightLots()); 
		for (RealEstateRelationshipREAI rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
					cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstateTo;
					ConstructionRightLot lotResult = this.realEstateObjectFactory.createConstructionRightLot();
					convertLot(lotSource, (Lot)lotResult);
					result.getLots().getLot().add(lotResult);
				} 
				continue;
			} 
			if (realEstateAssetItemTo instanceof LotREAI) {
				LotREAI lotSource = (LotREAI)realEstateAssetItemTo;
				ConstructionRightLot lotResult = this.realEstateObjectFactory.createConstructionRightLot();
				convertLot(lotSource, (Lot)lotResult);
				result.getLots().getLot().add(lotResult);
			} 
		} 
		// Lots reached by relationships of other types, or through targets that are not lots, do
		// not count; a right with no "P" lots fails.
		if (result.getLots().getLot().size() == 0)
			throw new ValidationException("cscollateral/lotForConstructionRightMissing", false, new Object[] { source.getDescription() }); 
		Collections.sort(result.getLots().getLot(), new RealEstateDefinitionComparator());
		// The real estate type is copied as it is here, without the CBCOL_RealEstateType mapping
		// that the building, unit, planned lot and non-registered conversions apply.
		result.setRealEstateType(source.getRealEstateType());

	}

	/**
	 * Registry-model twin: the same "P" walk, the same lot requirement and the same sort, with an
	 * unmapped real estate type.
	 */
	private void convertConstructionRight(cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight source, ConstructionRight result) {
		if (result.getLots() == null)
			result.setLots(this.realEstateObjectFactory.createConstructionRightLots()); 
		for (RealEstateRelationship rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
					cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot)realEstateTo;
					ConstructionRightLot lotResult = this.realEstateObjectFactory.createConstructionRightLot();
					convertLot(lotSource, (Lot)lotResult);
					result.getLots().getLot().add(lotResult);
				} 
				continue;
			} 
			if (realEstateAssetItemTo instanceof LotREAI) {
				LotREAI lotSource = (LotREAI)realEstateAssetItemTo;
				ConstructionRightLot lotResult = this.realEstateObjectFactory.createConstructionRightLot();
				convertLot(lotSource, (Lot)lotResult);
				result.getLots().getLot().add(lotResult);
			} 
		} 
		if (result.getLots().getLot().size() == 0)
			throw new ValidationException("cscollateral/lotForConstructionRightMissing", false, new Object[] { source.getDescription() }); 
		Collections.sort(result.getLots().getLot(), new RealEstateDefinitionComparator());
		result.setRealEstateType(source.getRealEstateType());

	}

	/**
	 * Lot conversion without building unit context, used for a top-level lot; null context means
	 * the first registry building found is kept.
	 */
	private Lot convertLot(LotREAI source) { return convertLotWithBuildingUnit(source, null); }

	private Lot convertLotWithBuildingUnit(LotREAI source, BuildingUnitREAI containerBuildingUnit) {
		Lot result = this.realEstateObjectFactory.createLot();
		convertLotWithBuildingUnit(source, result, containerBuildingUnit);
		return result;
	}

	/**
	 * In-place form for lots placed under buildings, construction rights and blocks, again with no
	 * building unit context.
	 */
	private void convertLot(LotREAI source, Lot result) { convertLotWithBuildingUnit(source, result, null); }

	/**
	 * Fills a lot from its asset item. When the lot relates to several buildings,
	 * containerBuildingUnit decides which registry building ends up as the lot's building.
	 */
	private void convertLotWithBuildingUnit(LotREAI source, Lot result, BuildingUnitREAI containerBuildingUnit) {
		try {
			// The area is stored as text and parsed to float. For example "125.5" becomes 125.5f,
			// while null or unparsable text such as "12 m2" becomes 0.0f.
			if (source.getCadastreLotArea() != null) {
				result.setCadastreLotArea(Float.parseFloat(source.getCadastreLotArea()));
			} else {
				result.setCadastreLotArea(0.0F);
			} 
		} catch (NumberFormatException nfe) {
			result.setCadastreLotArea(0.0F);
		} 
		
		// The checks run after the area has been written, so a failed call leaves result partly
		// filled before the exception propagates.
		if (source.getCadastreLotEvidenceType() == null) {
			throw new ValidationException("cscollateral/cadastreLotEvidenceTypeMissing", false, new Object[] { source.getDescription() });
		}
		
		if (source.getCadastreLotNumberMain() == null) {
			throw new ValidationException("cscollateral/cadastreLotNumberMainMissing", false, new Object[] { source.getDescription() });
		}
		
		result.setCadastreLotCategory(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotCategory", source.getCadastreLotCategory()));
		
		result.setCadastreLotEvidenceType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotEvidenceType", source.getCadastreLotEvidenceType()));
		
		// Lot numbers are copied as they are; category, evidence type, numbering type and usage
		// are CDM-mapped, and the comparator later sorts on these mapped values.
		result.setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
		
		result.setCadastreLotNumberingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotNumberingType", source.getCadastreLotNumberingType()));
		
		result.setCadastreLotNumberMain(source.getCadastreLotNumberMain());
		
		result.setCadastreLotUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotUsage", source.getCadastreLotUsage()));
		
		// Simplified-evidence data is copied only when present. Its presence later puts the lot in
		// its own sort category unless the lot already qualifies for an earlier one.
		if (source.getLotSimEvidenceReai() != null) {
			LotSimlifiedEvidence lse = this.realEstateObjectFactory.createLotSimlifiedEvidence();
			lse.setCadastreLotOrigin(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotOrigin", source.getLotSimEvidenceReai().getCadastreLotOrigin()));
			lse.setLotPart(source.getLotSimEvidenceReai().getLotPart());
			lse.setOriginalCadastreTerritory(source.getLotSimEvidenceReai().getOriginalCadastreTerritory());
			result.setLotSimlifiedEvidence(lse);
		} 
		// Among the lot's "P" targets, a building becomes the lot's single LotBuilding; with
		// several buildings, the rules below decide which one remains.
		for (RealEstateRelationshipREAI rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
					cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource = (cz.talberia.colman.model.collateralsandassets.realestate.Building)realEstateTo;
					// A registry-only building is set when the lot has no building yet, or
					// replaces the current one when it contains the given unit. Without a unit,
					// the first such building stays.
					if (result.getLotBuilding() == null || (containerBuildingUnit != null && isContainsBuildingUnit(buildingSource, containerBuildingUnit))) {
						LotBuilding buildingResult = this.realEstateObjectFactory.createLotBuilding();
						convertBuilding(buildingSource, buildingResult);
						result.setLotBuilding(buildingResult);
					} 
				} 
				continue;
			} 
			// An asset-item building replaces whatever is already set, so the last one iterated
			// wins over earlier registry or asset-item buildings.
			if (realEstateAssetItemTo instanceof BuildingREAI) {
				BuildingREAI buildingSource = (BuildingREAI)realEstateAssetItemTo;
				LotBuilding buildingResult = this.realEstateObjectFactory.createLotBuilding();
				convertBuilding(buildingSource, buildingResult);
				result.setLotBuilding(buildingResult);
			} 
		} 

	    // The real estate type is copied unmapped, the same as in the registry-lot conversion.
	    result.setRealEstateType(source.getRealEstateType());
		
	}
	
	/**
	 * True when one of the building's outgoing "P" relationships leads to a registry real estate
	 * whose asset item equals the given unit; targets without an asset item never match.
	 */
	private boolean isContainsBuildingUnit(cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource, BuildingUnitREAI containerBuildingUnit) {
		for (RealEstateRelationship rel : buildingSource.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
			if (realEstateAssetItemTo != null) {
				if (realEstateAssetItemTo instanceof BuildingUnitREAI) {
					BuildingUnitREAI buildingUnitTo = (BuildingUnitREAI)realEstateAssetItemTo;
					if (buildingUnitTo.equals(containerBuildingUnit))
						return true; 
				} 
			} 
		} 
		return false;
	}

	
	/**
	 * Registry-model lot conversion, with the same validation and mapping as the asset-item form.
	 * Any building target overwrites the previous one, so the last building iterated is kept and
	 * no unit context is consulted.
	 */
	private void convertLot(cz.talberia.colman.model.collateralsandassets.realestate.Lot source, Lot result) {
		try {
			if (source.getCadastreLotArea() != null) {
				result.setCadastreLotArea(Float.parseFloat(source.getCadastreLotArea()));
			} else {
				result.setCadastreLotArea(0.0F);
			} 
		} catch (NumberFormatException nfe) {
			result.setCadastreLotArea(0.0F);
		} 
		
		if (source.getCadastreLotEvidenceType() == null) {
			throw new ValidationException("cscollateral/cadastreLotEvidenceTypeMissing", false, new Object[] { source.getDescription() });
		}

		if (source.getCadastreLotNumberMain() == null) {
			throw new ValidationException("cscollateral/cadastreLotNumberMainMissing", false, new Object[] { source.getDescription() });
		}
		
		result.setCadastreLotCategory(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotCategory", source.getCadastreLotCategory()));
		
		result.setCadastreLotEvidenceType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotEvidenceType", source.getCadastreLotEvidenceType()));
		
		result.setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
		
		result.setCadastreLotNumberingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotNumberingType", source.getCadastreLotNumberingType()));
		
		result.setCadastreLotNumberMain(source.getCadastreLotNumberMain());
		
		result.setCadastreLotUsage(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotUsage", source.getCadastreLotUsage()));
		
		if (source.getLotSimplifiedEvidence() != null) {
			LotSimlifiedEvidence lse = this.realEstateObjectFactory.createLotSimlifiedEvidence();
			lse.setCadastreLotOrigin(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotOrigin", source.getLotSimplifiedEvidence().getCadastreLotOrigin()));
			lse.setLotPart(source.getLotSimplifiedEvidence().getLotPart());
			lse.setOriginalCadastreTerritory(source.getLotSimplifiedEvidence().getOriginalCadastreTerritory());
			result.setLotSimlifiedEvidence(lse);
		} 
		for (RealEstateRelationship rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);
			if (realEstateAssetItemTo == null) {
				if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building && "P".equals(rel.getRealEstateRelationshipType())) {
					cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource = (cz.talberia.colman.model.collateralsandassets.realestate.Building)realEstateTo;
					LotBuilding buildingResult = this.realEstateObjectFactory.createLotBuilding();
					convertBuilding(buildingSource, buildingResult);
					result.setLotBuilding(buildingResult);
				} 
				continue;
			} 
			if (realEstateAssetItemTo instanceof BuildingREAI && "P".equals(rel.getRealEstateRelationshipType())) {
				BuildingREAI buildingSource = (BuildingREAI)realEstateAssetItemTo;
				LotBuilding buildingResult = this.realEstateObjectFactory.createLotBuilding();
				convertBuilding(buildingSource, buildingResult);
				result.setLotBuilding(buildingResult);
			} 
		} 

	    result.setRealEstateType(source.getRealEstateType());
	
	}
	
	/**
	 * Planned lots carry their own numbering. Main number, category and numbering type are
	 * mandatory, and the area and additional number are optional.
	 */
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.PlannedLot convertPlannedLot(PlannedLot source) {
		cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.PlannedLot result = this.realEstateObjectFactory.createPlannedLot();
		if (source.getPlannedLotNumberMain() == null) {
			throw new ValidationException("cscollateral/plannedLotNumberMainMissing", false, new Object[] { source.getDescription() });
		}
		if (source.getPlannedLotCategory() == null) {
			throw new ValidationException("cscollateral/plannedLotCategoryMissing", false, new Object[] { source.getDescription() });
		}
		if (source.getPlannedLotNumberingType() == null) {
			throw new ValidationException("cscollateral/plannedLotNumberingTypeMissing", false, new Object[] { source.getDescription() });
		}
		
		// A null area leaves plannedLotArea unset, unlike cadastre lots, whose missing area
		// becomes 0.0f.
		try {
			BigDecimal plannedLotArea = source.getPlannedLotArea();
		      if (plannedLotArea != null) {
		          result.setPlannedLotArea(plannedLotArea.floatValue());
		        }
		} catch (NumberFormatException nfe) {
			result.setPlannedLotArea(0.0F);
		} 
		
		// Category and numbering type reuse the cadastre-lot CDM tables.
		result.setPlannedLotCategory(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotCategory", source.getPlannedLotCategory()));

		if (source.getPlannedLotNumberAdditional() != null)
			result.setPlannedLotNumberAdditional(source.getPlannedLotNumberAdditional().toString()); 
		
		result.setPlannedLotNumberingType(TemplateConverter.<String>getCdmMappedValue("CBCOL_CadastreLotNumberingType", source.getPlannedLotNumberingType()));
		
		result.setPlannedLotNumberMain(source.getPlannedLotNumberMain().toString());
		
		// The geometric scheme element is created only when missing, then receives the ID and the
		// origin date converted to XML calendar form.
		if (result.getRealEstateGeometricScheme() == null)
			result.setRealEstateGeometricScheme(this.realEstateObjectFactory.createRealEstateGeometricScheme()); 
		RealEstateGeometricScheme resultGeomScheme = result.getRealEstateGeometricScheme();
		resultGeomScheme.setGeometricSchemeID(source.getGeometricSchemeID());
		Date date = source.getGeometricSchemeOriginDate();
		resultGeomScheme.setGeometricSchemeOriginDate(ConverterUtil.toXMLGregorianCalendar(date));
		result.setRealEstateType(TemplateConverter.<String>getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));
		return result;
	}
	
	/**
	 * Only the free-text description is mandatory. Unlike a building, a non-registered real estate
	 * with no related lots is still accepted, and its cadastre blocks are simply omitted.
	 */
	private NonRegistredRealEstate convertNonRegisteredRealEstate(NonRegisteredREAI source) {
		NonRegistredRealEstate result = this.realEstateObjectFactory.createNonRegistredRealEstate();
		if (source.getRealEstateDescription() == null) {
			throw new ValidationException("cscollateral/realEstateDescriptionMissing", false, new Object[] { source.getDescription() });
		}
		
		List<NRRECadastreBlock> cadastreBlocks = formNonRegCadastreBlocks(source);
		// The blocks container is created only when there is at least one block, so an estate with
		// no lots prints with no blocks element.
		if (cadastreBlocks != null && cadastreBlocks.size() > 0) {
			if (result.getCadastreBlocks() == null)
				result.setCadastreBlocks(this.realEstateObjectFactory.createNRRECadastreBlocks()); 
			result.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
		} 
		result.setRealEstateDescription(source.getRealEstateDescription());
		
		result.setRealEstateType(TemplateConverter.<String>getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));
		return result;
	}
	
	/**
	 * Groups lots the same way as for buildings, but only over "P" targets that are registry lots,
	 * each converted through its REAI counterpart, or from the registry lot when it has none.
	 */
	private List<NRRECadastreBlock> formNonRegCadastreBlocks(NonRegisteredREAI source) {
		Map<String, NRRECadastreBlock> areaToBlockMap = new HashMap<String, NRRECadastreBlock>();
		for (RealEstateRelationshipREAI rel : source.getRealEstateRelFrom()) {
			if (!"P".equals(rel.getRealEstateRelationshipType()))
				continue; 
			// Only targets that resolve to registry lots are grouped; buildings and other targets
			// are skipped.
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate reTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
			if (reTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
				LotREAI lotSource = (LotREAI)getREAIFromRealEstate(reTo);
				NonExistentRELot lotResult = this.realEstateObjectFactory.createNonExistentRELot();
				PropertyCertificate pc;
				if (lotSource != null) {
					convertLot(lotSource, (Lot)lotResult);
					pc = getPropertyCertificate(lotSource);
				} else {
					convertLot((cz.talberia.colman.model.collateralsandassets.realestate.Lot)reTo, (Lot)lotResult);
					pc = getPropertyCertificate(reTo);
				}
				// As with buildings, lots without a certificate share the block under the null
				// territory key.
				String area = (pc == null) ? null : pc.getCadastreTerritory();
				if (!areaToBlockMap.containsKey(area)) {
					NRRECadastreBlock cb = this.realEstateObjectFactory.createNRRECadastreBlock();
					this.corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate((RealEstateCadastreBlockP)cb, pc);
					areaToBlockMap.put(area, cb);
				} 
				areaToBlockMap.get(area).getLot().add(lotResult);
			} 
		} 
		// Blocks are ordered by territory and the lots inside each block by
		// RealEstateDefinitionComparator, the same as for buildings.
		List<NRRECadastreBlock> cadastreBlocks = new ArrayList<NRRECadastreBlock>(areaToBlockMap.values());
		Collections.sort(cadastreBlocks, new CadastreBlockComparatorByCadastreTerritory());
		for (NRRECadastreBlock elem : cadastreBlocks)
			Collections.sort(elem.getLot(), new RealEstateDefinitionComparator()); 
		return cadastreBlocks;
	}
	
	/**
	 * Orders cadastre blocks by the cadastreTerritory string; null blocks and null territories are
	 * left to the NullAwareComparator wrappers.
	 */
	private static class CadastreBlockComparatorByCadastreTerritory extends NullAwareComparator<RealEstateCadastreBlockP> {
		public CadastreBlockComparatorByCadastreTerritory() {
			super(new Comparator<RealEstateCadastreBlockP>() {
				Comparator<String> comparator = new NullAwareComparator<String>(new SelfComparator<String>());

				public int compare(RealEstateCadastreBlockP o1, RealEstateCadastreBlockP o2) {
					String t1 = o1.getCadastreTerritory();
					String t2 = o2.getCadastreTerritory();
					return this.comparator.compare(t1, t2);
				}
			});
		}
	}

	/**
	 * Orders printed real estates first by category, following the enum's declaration order, and
	 * then within a category by lot, unit or building numbers. Ties, and categories without a
	 * secondary key, compare as 0.
	 */
	private static class RealEstateDefinitionComparator implements Comparator<RealEstateDefinition> {
		private enum RealEstateAssetItemSortType {
			/**
			 * The declaration order is the sort order, so moving a constant changes where that
			 * kind of real estate appears in the output.
			 */
			LOTS_IN_CADASTRE_BUILDING_LOTS, LOTS_IN_CADASTRE_LAND_LOTS, LOTS_IN_SIMPLIFIED_EVIDENCE, BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER, ALL_OTHER_BUILDINGS, ALL_REMAINING_LOTS, CONSTRUCTION_RIGHTS, BUILDING_UNITS, NON_REGISTERED_REAL_ESTATES, OTHER;
		}

		/**
		 * Compares number strings numerically when both parse, so "9" comes before "10"; the
		 * null-aware wrapper handles null strings before parsing.
		 */
		private Comparator<String> numberComparator = new NullAwareComparator<String>(new NumberAsStringComparator());
		private Comparator<Integer> integerComparator = new SelfComparator<Integer>();

		/**
		 * Example: a "PKN" lot with numbering "2" and a lot with simplified evidence fall into
		 * LOTS_IN_CADASTRE_LAND_LOTS and LOTS_IN_SIMPLIFIED_EVIDENCE, so the first sorts earlier
		 * without any number being compared.
		 */
		public int compare(RealEstateDefinition o1, RealEstateDefinition o2) {
			RealEstateAssetItemSortType type1 = getSortType(o1);
			RealEstateAssetItemSortType type2 = getSortType(o2);
			if (type1.ordinal() < type2.ordinal())
				return -1; 
			if (type1.ordinal() > type2.ordinal())
				return 1; 

			// Past the category check, both objects share a category, so the casts in each case
			// match getSortType's instanceof tests.
			switch (type1) {
				case LOTS_IN_CADASTRE_BUILDING_LOTS:
				case LOTS_IN_CADASTRE_LAND_LOTS: {
					Lot lot1 = (Lot)o1;
					Lot lot2 = (Lot)o2;
					int c = this.numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
					if (c != 0)
						return c; 
					c = this.numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
					if (c != 0)
						return c; 
					break;
				} 

				case LOTS_IN_SIMPLIFIED_EVIDENCE: {
					Lot lot1 = (Lot)o1;
					Lot lot2 = (Lot)o2;
					// getSortType returns this category only when simplified evidence is present,
					// so neither lot's evidence is null here. Origin rank is compared first, then
					// the main number, then the additional number.
					int origin1 = convertCadastreLotOrigin(lot1.getLotSimlifiedEvidence().getCadastreLotOrigin());
					int origin2 = convertCadastreLotOrigin(lot2.getLotSimlifiedEvidence().getCadastreLotOrigin());
					int c = this.integerComparator.compare(origin1, origin2);
					if (c != 0)
						return c; 
					c = this.numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
					if (c != 0)
						return c; 
					c = this.numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
					if (c != 0)
						return c; 
					break;
				} 

				case ALL_REMAINING_LOTS: {
					Lot lot1 = (Lot)o1;
					Lot lot2 = (Lot)o2;
					int c = this.numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
					if (c != 0)
						return c; 
					c = this.numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
					if (c != 0)
						return c; 
					break;
				} 

				case BUILDING_UNITS: {
					BuildingUnit unit1 = (BuildingUnit)o1;
					BuildingUnit unit2 = (BuildingUnit)o2;
					// Building units are ordered only by unit number, with the same numeric-aware
					// comparison.
					int c = this.numberComparator.compare(unit1.getCadastreBuildingUnitNumber(), unit2.getCadastreBuildingUnitNumber());
					if (c != 0)
						return c; 
					break;
				} 

				case BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER: {
					Building building1 = (Building)o1;
					Building building2 = (Building)o2;
					// Buildings with building type "1" or "2" are ordered by building number.
					int c = this.numberComparator.compare(building1.getCadastreBuildingNumber(), building2.getCadastreBuildingNumber());
					if (c != 0)
						return c; 
					break;
				} 

				case ALL_OTHER_BUILDINGS: {
					// Other buildings are ordered by the number of their first lot. A building
					// without lots sorts after one with lots, and two buildings without lots
					// compare equal.
					BuildingLot buildingLot1 = getLotFor((Building)o1);
					BuildingLot buildingLot2 = getLotFor((Building)o2);
					if (buildingLot1 == buildingLot2)
						return 0; 
					if (buildingLot1 == null)
						return 1; 
					if (buildingLot2 == null)
						return -1; 
					int c = this.numberComparator.compare(buildingLot1.getCadastreLotNumberMain(), buildingLot2.getCadastreLotNumberMain());
					if (c != 0)
						return c; 
					c = this.numberComparator.compare(buildingLot1.getCadastreLotNumberAdditional(), buildingLot2.getCadastreLotNumberAdditional());
					if (c != 0)
						return c; 
					break;
				} 

				case CONSTRUCTION_RIGHTS: {
					// Construction rights are ordered by their first lot in the same way, with
					// lotless rights last.
					ConstructionRightLot constructionRightLot1 = getLotFor((ConstructionRight)o1);
					ConstructionRightLot constructionRightLot2 = getLotFor((ConstructionRight)o2);
					if (constructionRightLot1 == constructionRightLot2)
						return 0; 
					if (constructionRightLot1 == null)
						return 1; 
					if (constructionRightLot2 == null)
						return -1; 
					int c = this.numberComparator.compare(constructionRightLot1.getCadastreLotNumberMain(), constructionRightLot2.getCadastreLotNumberMain());
					if (c != 0)
						return c; 
					c = this.numberComparator.compare(constructionRightLot1.getCadastreLotNumberAdditional(), constructionRightLot2.getCadastreLotNumberAdditional());
					if (c != 0)
						return c; 
					break;
				} 
			} 

			// Collections.sort is stable, so elements that compare equal keep the order they had
			// in the input list.
			return 0;
		}

		/**
		 * Ranks the simplified-evidence origin code: "LC" is 1, "RP" is 2, "RER" is 3, and null or
		 * any other value is 4, so unknown origins sort last.
		 */
		private int convertCadastreLotOrigin(String cadastreLotOrigin) {
			if (cadastreLotOrigin == null)
				return 4; 
			if (cadastreLotOrigin.equals("LC"))
				return 1; 
			if (cadastreLotOrigin.equals("RP"))
				return 2; 
			if (cadastreLotOrigin.equals("RER"))
				return 3; 
			return 4;
		}

		/**
		 * Returns the first lot of the right's list, or null when the list is empty.
		 */
		private ConstructionRightLot getLotFor(ConstructionRight constructionRight) {
			for (ConstructionRightLot lot : constructionRight.getLots().getLot())
				return lot; 
			return null;
		}

		/**
		 * Returns the first lot of the first block that has any lot; empty blocks are skipped, and
		 * null means the building has no lots at all.
		 */
		private BuildingLot getLotFor(Building building) {
			for (BuildingCadastreBlock cadastreBlock : building.getCadastreBlocks().getCadastreBlock()) {
				for (BuildingLot lot : cadastreBlock.getLot())
					return lot; 
			} 
			return null;
		}

		/**
		 * The codes tested here are the values after CDM mapping, because they are read from
		 * already converted output. A lot qualifies for the cadastre categories only with evidence
		 * type "PKN" and numbering "1" or "2"; any other lot falls through to the
		 * simplified-evidence check.
		 */
		private RealEstateAssetItemSortType getSortType(RealEstateDefinition realEstate) {
			if (realEstate instanceof Lot) {
				String cadastreLotEvidenceType = ((Lot)realEstate).getCadastreLotEvidenceType();
				if (cadastreLotEvidenceType != null && cadastreLotEvidenceType.equals("PKN")) {
					String cadastreLotNumberingType = ((Lot)realEstate).getCadastreLotNumberingType();
					if (cadastreLotNumberingType != null) {
						if (cadastreLotNumberingType.equals("1"))
							return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_BUILDING_LOTS; 
						if (cadastreLotNumberingType.equals("2"))
							return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_LAND_LOTS; 
					} 
				} 
				if (((Lot)realEstate).getLotSimlifiedEvidence() != null)
					return RealEstateAssetItemSortType.LOTS_IN_SIMPLIFIED_EVIDENCE; 
				return RealEstateAssetItemSortType.ALL_REMAINING_LOTS;
			} 
			if (realEstate instanceof Building) {
				// Building type "1" or "2" selects ordering by building number; a null or other
				// type falls back to ordering by lot.
				if (((Building)realEstate).getCadastreBuildingType() != null) {
					if (((Building)realEstate).getCadastreBuildingType().equals("1"))
						return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER; 
					if (((Building)realEstate).getCadastreBuildingType().equals("2"))
						return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER; 
				} 
				return RealEstateAssetItemSortType.ALL_OTHER_BUILDINGS;
			} 
			if (realEstate instanceof ConstructionRight)
				return RealEstateAssetItemSortType.CONSTRUCTION_RIGHTS; 
			if (realEstate instanceof BuildingUnit)
				return RealEstateAssetItemSortType.BUILDING_UNITS; 
			if (realEstate instanceof NonRegistredRealEstate)
				return RealEstateAssetItemSortType.NON_REGISTERED_REAL_ESTATES; 
			return RealEstateAssetItemSortType.OTHER;
		}
	}

	/**
	 * Sorts a copy on the building number. Entries with the same building number are all kept,
	 * whatever their city parts. Numbers compare as Strings, so "10" sorts before "9". Null
	 * elements, and null numbers against non-null ones, sort first.
	 */
	private static <C extends HasCadastreBuildingNumber> List<C> getSortedBuildingNumbers(Set<C> buildingNumbers) {
		List<C> sorted = new ArrayList<C>(buildingNumbers);
		Collections.sort(sorted, new Comparator<C>() {
			public int compare(C b1, C b2) {
				if ((b1 == null) ^ (b2 == null))
					return (b1 == null) ? -1 : 1; 
				if ((b1 == null && b2 == null) || (b1.getCadastreBuildingNumber() == null && b2.getCadastreBuildingNumber() == null))
					return 0; 
				return ObjectUtils.compare(b1.getCadastreBuildingNumber(), b2.getCadastreBuildingNumber());
			}
		});
		return sorted;
	}

	/**
	 * Orders strings that parse as BigDecimal after those that do not. Two numeric strings compare
	 * as numbers, and two non-numeric strings use stringComparator.
	 */
	private static class NumberAsStringComparator implements Comparator<String> {
		private Comparator<String> stringComparator = new SelfComparator<String>();
		private Comparator<BigDecimal> bigDecimalComparator = new SelfComparator<BigDecimal>();

		public int compare(String o1, String o2) {
			BigDecimal d1 = null;
			BigDecimal d2 = null;
			try {
				d1 = new BigDecimal(o1);
			} catch (NumberFormatException e) {}
			try {
				d2 = new BigDecimal(o2);
			} catch (NumberFormatException e) {}
			// Examples: "7" against "12" gives numeric order, so "7" comes first. "12a" against
			// "7" makes "7" sort after "12a", because a numeric value returns 1 against text.
			if (d1 != null) {
				if (d2 != null)
					return this.bigDecimalComparator.compare(d1, d2); 
				return 1;
			} 
			if (d2 != null)
				return -1; 
			return this.stringComparator.compare(o1, o2);
		}
	}

	/**
	 * Finds the asset item on the same property certificate with the same real estate ID and
	 * returns the first match. It returns null when the ID or the certificate is missing or no
	 * item matches; the result type is cast unchecked to S.
	 */
	private <T extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate, S extends RealEstateAssetItem> S getREAIFromRealEstate(T realEstate) {
		String id = realEstate.getRealEstateID();
		PropertyCertificate pc = realEstate.getPropertyCertificate();
		if (id != null && pc != null)
			for (RealEstateAssetItem rEAI : this.propertyCertificateManager.getRealEstateAssetItems(pc)) {
				if (id.equals(rEAI.getRealEstateID()))
					return (S)rEAI; 
			}  
		return null;
	}

	/**
	 * Reverse lookup: the registry real estate on the item's certificate with the same real estate
	 * ID. It returns null without an ID, without a certificate or when no match exists.
	 */
	private <T extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate, S extends RealEstateAssetItem> T getRealEstateFromREAI(S realEstateAssetItem) {
		T realEstate = null;
		String reid = realEstateAssetItem.getRealEstateID();
		PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
		if (reid != null && pc != null)
			for (cz.talberia.colman.model.collateralsandassets.realestate.RealEstate re : this.propertyCertificateManager.getRealEstates(pc.getId())) {
				if (reid.equals(re.getRealEstateID())) {
					realEstate = (T)re;
					break;
				} 
			}  
		return realEstate;
	}

	/**
	 * Returns null for null input or when the entity's Hibernate-resolved class is not assignable
	 * to clazz. Otherwise a proxy is swapped for its loaded implementation so that later
	 * instanceof checks see the real subclass.
	 */
	private <T> T getImplementation(T object, Class<T> clazz) {
		if (object == null)
			return null; 
		if (clazz.isAssignableFrom(Hibernate.getClass(object))) {
			if (object instanceof HibernateProxy)
				return (T)((HibernateProxy)object).getHibernateLazyInitializer().getImplementation(); 
			return object;
		} 
		return null;
	}

	/**
	 * Returns the item's own certificate when set; otherwise it tries the registry counterpart's
	 * incoming asset-item relationships and returns the first source that has a certificate.
	 */
	private PropertyCertificate getPropertyCertificate(RealEstateAssetItem realEstateAssetItem) {
		PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
		if (pc != null)
			return pc; 
		cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate = getRealEstateFromREAI(realEstateAssetItem);
		if (realEstate == null)
			return null;
		for (RealEstateRelationshipREAI rel : realEstate.getRealEstateReaiRelTo()) {
			RealEstateAssetItem item = rel.getRealEstateFrom();
			if (item != null) {
				pc = item.getPropertyCertificate();
				if (pc != null)
					return pc; 
			} 
		} 
		return null;
	}

	/**
	 * Returns the entity's own certificate when set; otherwise it returns the certificate of the
	 * first source of an incoming relationship that has one, and null if none does.
	 */
	private PropertyCertificate getPropertyCertificate(cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate) {
		PropertyCertificate pc = realEstate.getPropertyCertificate();
		if (pc != null)
			return pc; 
		for (RealEstateRelationship rel : realEstate.getRealEstateRelTo()) {
			cz.talberia.colman.model.collateralsandassets.realestate.RealEstate item = rel.getRealEstateFrom();
			if (item != null) {
				pc = item.getPropertyCertificate();
				if (pc != null)
					return pc; 
			} 
		} 
		return null;
	}

}
