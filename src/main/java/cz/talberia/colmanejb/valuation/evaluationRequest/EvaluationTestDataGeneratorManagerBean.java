/*
 * Generates random test data for real estate valuation and persists it through the inherited save
 * with the method execution context taken from a thread-local. generateFunctionalUnit stores a new
 * functional unit, then setFunctionalUnitAssetItems asks generateRealEstateItemPool for a pool of
 * random real estates and asset items and hangs them all on one property certificate, together
 * with five shares and their randomly built owners. generateFunctionalUnitFunctionalUnitMerge
 * builds two such units and joins them through a new evaluation request. All values and choices
 * come from one shared static Random via getNumbers, getChars, selectElement and selectElements,
 * so every run produces different data.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtection;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationTestDataGeneratorManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.Assert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class EvaluationTestDataGeneratorManagerBean extends AbstractManager implements EvaluationTestDataGeneratorManager {

	/**
	 * Used only to check whether a functional unit with the requested asset id already exists.
	 */
	@EJB
	EvaluationRequestManager evaluationRequestManager;

	/**
	 * Shared by every bean instance and call. Each "nextInt(100) > 60" test below passes for
	 * 61..99, that is 39 of 100 values.
	 */
	private static final Random random = new Random();
	
	/**
	 * Null-tolerant. It marks the entity "CREATED" and saves it. Several callers run it after an
	 * earlier save, so the entity is saved a second time with the new state.
	 */
	private void initEntity(AuditedEntity entity) {
		if(null==entity) return;
		entity.setState("CREATED");
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		save(entity, context );
	}

	/**
	 * Concatenates the absolute values of length random longs. Each contributes at least one
	 * digit, so the builder always holds at least length characters, and the first length of them
	 * are returned. Example: length 5 with a first long of 8123456789 gives "81234".
	 */
	private String getNumbers(int length) {
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<length;i++){
			builder.append(Math.abs(random.nextLong()));
		}
		return builder.substring(0, length);
	}

	/**
	 * nextInt(25)+97 yields code points 97..121, so the result is lowercase letters 'a' through
	 * 'y'.
	 */
	private String getChars(int length) {
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<length;i++){
			builder.append(Character.toChars(random.nextInt(25)+97));
		}
		return builder.toString();
	}
	
	/**
	 * A mutable holder for the real estates and asset items produced by
	 * generateRealEstateItemPool. It is an inner class, so each pool keeps a reference to the bean
	 * that made it.
	 */
	public class RealEstateItemPool {
		List<RealEstateAssetItem> realEstateAssetItemList = new ArrayList<RealEstateAssetItem>();
		List<RealEstate> realEstatesList = new ArrayList<RealEstate>();

		/**
		 * Recreates the list if a setter stored null, so callers can always add to the result.
		 */
		public List<RealEstateAssetItem> getRealEstateAssetItemList() {
			if(null==realEstateAssetItemList) realEstateAssetItemList=new ArrayList<RealEstateAssetItem>();
			return realEstateAssetItemList;
		}

		public void setRealEstateAssetItemList(List<RealEstateAssetItem> realEstateAssetItemList) {
			this.realEstateAssetItemList = realEstateAssetItemList;
		}

		public List<RealEstate> getRealEstatesList() {
			if(null==realEstatesList) realEstatesList= new ArrayList<RealEstate>();
			return realEstatesList;
		}

		public void setRealEstatesList(List<RealEstate> realEstatesList) {
			this.realEstatesList = realEstatesList;
		}

	}

	/**
	 * Takes a Collection typed as Object and casts it. Null or empty input fails the Assert
	 * checks.
	 */
	private Object selectElement(Object items) {
		Assert.notNull(items, "Input Collection is Null");
		Collection<Object> itemsCollection = (Collection<Object>)items;
		Assert.isTrue(!itemsCollection.isEmpty(), "Input Collection is emty!");
		// The collection is walked again and again, and each element visited has a 39% chance of
		// being returned. Once more than 1000 elements have been visited, the current one is
		// returned unconditionally. Earlier elements are therefore more likely to be picked.
		int x=0;
		while (true) {
			for (Object i : itemsCollection) {
				x++;
				if (random.nextInt(100) > 60 || x>1000) {
					return i;
				}
			}
		} 
 	}

	/**
	 * Makes a single pass over the collection, adding each element with a 39% chance, until
	 * maxSelected distinct elements are held. The result may hold fewer elements, or none, and its
	 * order follows the HashSet rather than the input.
	 */
	private List<Object> selectElements(Object items) {
		Assert.notNull(items, "Input Collection is Null");
		Collection<Object> itemsCollection = (Collection<Object>)items;
		Assert.isTrue(!itemsCollection.isEmpty(), "Input Collection is emty!");
		// Aims at 40% of the input, rounded. Size 10 gives 4, size 5 gives 2 (from 2.0), and size
		// 1 rounds to 0, which the next line lifts to 1.
		long maxSelected = Math.round(itemsCollection.size() * 0.4);
		maxSelected = maxSelected <= 0 ? 1 : maxSelected;
		HashSet<Object> selected = new HashSet<Object>();
		int x=0;
		for (Object i : itemsCollection) {
			x++;
			if (random.nextInt(100) > 60){
				selected.add(i);
			}
			if(selected.size()>=maxSelected || x>maxSelected*1000){
				break;
			}
		}
		List<Object> selectedList = new ArrayList<Object>();
		selectedList.addAll(selected);
		return selectedList;
	}

	/**
	 * Fails with IllegalArgumentException if the id is null or a unit with that id already exists.
	 */
	public FunctionalUnit generateFunctionalUnit(String newAssetId) {

		if (null == newAssetId) {
			throw new IllegalArgumentException("parameter is null!");
		}

		if (null != evaluationRequestManager.getFunctionUnitByAssetId(newAssetId)) {
			throw new IllegalArgumentException(newAssetId + "already exist");
		}
		MethodExecutionContext context = MethodExecutionContextTreadLocal
				.get();

		FunctionalUnit functionalUnit = new FunctionalUnit();
		functionalUnit.setAssetId(newAssetId);
		// getNumbers(6) parses to a value of at most 999999.
		functionalUnit.setReplacementValue(BigDecimal.valueOf(Long
				.parseLong(getNumbers(6))));
		functionalUnit.setCurrency("HUF");
		functionalUnit.setCity("City-" + getChars(5));
		functionalUnit.setZipCode(getNumbers(5));
		functionalUnit.setStreet(getChars(12));
		// State is "modeled" rather than "CREATED" because initEntity is not used for the unit.
		functionalUnit.setState("modeled");
		save(functionalUnit, context);
		// Pushes pending writes to the database so the unit is stored before the pool items that
		// reference it are generated and saved.
		getEntityManager().flush();
		// Saved again because setFunctionalUnitAssetItems changed the unit's associations.
		setFunctionalUnitAssetItems(functionalUnit);
		save(functionalUnit, context);
		return functionalUnit;
	}

	/**
	 * Returns quietly on null. Otherwise it attaches a fresh pool to the unit. Every asset item
	 * and every pool real estate is tied to one new property certificate, and five shares are
	 * added to that certificate. Each collection is created lazily when it is still null, and both
	 * sides of every link are set before saving.
	 */
	public void setFunctionalUnitAssetItems(FunctionalUnit functionalUnit) {
		if(null==functionalUnit){
			return;
		}
		
		RealEstateItemPool itemPool = generateRealEstateItemPool();
		
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		for (RealEstateAssetItem item : itemPool.getRealEstateAssetItemList()) {
			item.setAsset(functionalUnit);
			functionalUnit.getAssetItems().add(item);
			save(item, context);
		}
		save(functionalUnit, context);

		// initEntity saves the certificate before it is linked. It is saved again after the unit,
		// items and real estates point to it.
		PropertyCertificate propertyCertificate = new PropertyCertificate();
		initEntity(propertyCertificate);
		if(null==functionalUnit.getPropertyCertificates()) functionalUnit.setPropertyCertificates(new HashSet<PropertyCertificate>());
		functionalUnit.getPropertyCertificates().add(propertyCertificate);
		propertyCertificate.setFunctionalUnit(functionalUnit);
		save(propertyCertificate, context);
		save(functionalUnit, context);
		for (RealEstateAssetItem item :itemPool.getRealEstateAssetItemList()) {
			item.setPropertyCertificate(propertyCertificate);
			
			if(null==propertyCertificate.getRealEstateAssetItems())
				propertyCertificate.setRealEstateAssetItems(new HashSet<RealEstateAssetItem>());
			propertyCertificate.getRealEstateAssetItems().add(item);			
			save(item, context);
		}
		
		// Every pool real estate becomes a selected real estate of the certificate, not only the
		// ones that received asset items.
		for (RealEstate realEstate : itemPool.getRealEstatesList()) {
			realEstate.setPropertyCertificate(propertyCertificate);
			if(null==propertyCertificate.getSelectedRealEstate()) propertyCertificate.setSelectedRealEstate(new HashSet<RealEstate>());
			propertyCertificate.getSelectedRealEstate().add(realEstate);
			save(realEstate,context);
		}

		save(propertyCertificate, context);

		// Each share always gets a first owner, and a second owner only on the 39% draw below.
		for (int i = 0; i < 5; i++) {
			RealEstateShare realEstateShare = new RealEstateShare();
			initEntity(realEstateShare);
			realEstateShare.setPropertyCertificate(propertyCertificate);
			if(null == propertyCertificate.getRealEstateShares() ) propertyCertificate.setRealEstateShares(new HashSet<RealEstateShare>());
			propertyCertificate.getRealEstateShares().add(realEstateShare);
			save(propertyCertificate, context);
			CadastreRealEstateShareOwner owner = createOwner();
			owner.setRealEstateShare1(realEstateShare);
			realEstateShare.setShareOwner1(owner);
			save(owner, context);
			if (random.nextInt(100) > 60) {
				CadastreRealEstateShareOwner owner1 = createOwner();
				owner1.setRealEstateShare2(realEstateShare);
				realEstateShare.setShareOwner2(owner1);
				save(owner1,context);
			}
			save(realEstateShare, context);
		}
	}

	/**
	 * Builds an organization owner on a 39% draw and a person owner otherwise. Both kinds get one
	 * postal address linked in both directions.
	 */
	private CadastreRealEstateShareOwner createOwner() {
		CadastreRealEstateShareOwner owner = null;

		if (random.nextInt(100) > 60) {
			CadastreREShareOwnerOrganization organization = new CadastreREShareOwnerOrganization();
			organization.setName(getChars(8));
			organization.setRegistrationNumber(getChars(5));
			owner = organization;
		} else {
			CadastreREShareOwnerPerson person = new CadastreREShareOwnerPerson();
			person.setAdditionalDegree(getChars(8));
			person.setDegree(getChars(7));
			person.setForename(getChars(6));
			person.setPersonalId(getChars(5));
			person.setSurname(getChars(4));
			owner = person;
		}
		owner.setDescription(getChars(5));
		owner.setPartyType(getChars(6));

		CadastreREOwnerPostalAddress address = new CadastreREOwnerPostalAddress();
		initEntity(address);
		address.setCity(getChars(8));
		address.setCityDistrict(getChars(6));
		address.setCountry(getChars(6));
		address.setPost(getChars(6));
		address.setZipCode(getChars(5));
		address.setShareOwner(owner);
		if(null==owner.getPostalAddresses()) owner.setPostalAddresses(new HashSet<CadastreREOwnerPostalAddress>());
		owner.getPostalAddresses().add(address);

		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		save(address, context);
		save(owner, context);
		// The owner is saved once with its new address and then saved again as "CREATED"; callers
		// save it a third time after linking it to a share.
		initEntity(owner);
		return owner;
	}

	public void createPladgers(FunctionalUnit functionalUnit) {
	}

	/**
	 * Creates 5..29 real estates. A subset of them is wired with random relationships, building
	 * numbers and protections. A second, independent subset is turned into asset items. The two
	 * subsets may overlap or differ.
	 */
	public RealEstateItemPool generateRealEstateItemPool() {
		MethodExecutionContext context = MethodExecutionContextTreadLocal
				.get();
		RealEstateItemPool itemPool = new RealEstateItemPool(); 
		// nextInt(25) gives 0..24, so generatedItem lies between 5 and 29.
		int generatedItem = random.nextInt(25) + 5;
		for (int i = 0; i < generatedItem; i++) {
			// nextInt(4) gives 0..3. Types 1 and 3 both produce a Building, so half of these are
			// buildings.
			RealEstate item = generateRealEstate(random.nextInt(4));
			initEntity(item);
			save(item, context);
			itemPool.getRealEstatesList().add(item);
		}

		Collection<Object> selectedItems = selectElements(itemPool.getRealEstatesList());
		for (Object i : selectedItems) {
			RealEstate realEstate = (RealEstate) i;
			// Makes 101 draws of a target. A draw that returns the source itself is skipped, so
			// fewer than 101 relationships may result, and the same pair can be linked more than
			// once.
			for (int x = 0; x <= 100; x++) {
				RealEstate toRealation = (RealEstate) selectElement(itemPool.getRealEstatesList());
				if(!realEstate.equals(toRealation)){
					RealEstateRelationship relation = new RealEstateRelationship();
					relation.setRealEstateFrom(realEstate);
					relation.setRealEstateTo(toRealation);
					relation.setPartOf(false);
					relation.setRealEstateRelationshipType(getChars(4));
					if (null == realEstate.getRealEstateRelFrom()) realEstate.setRealEstateRelFrom(new HashSet<RealEstateRelationship>());
					realEstate.getRealEstateRelFrom().add(relation);
					if (null == toRealation.getRealEstateRelTo()) toRealation.setRealEstateRelTo(new HashSet<RealEstateRelationship>());
					toRealation.getRealEstateRelTo().add(relation);
					save(realEstate, context);
					save(toRealation, context);
					save(relation, context);
					// The relationship is saved first and then saved again as "CREATED".
					initEntity(relation);
				}
			}
			// 39% chance on having building numbers
			if (random.nextInt(100) > 60) {
				RealEstateBuildingNumber realEstateBuildingNumber = new RealEstateBuildingNumber();
				realEstateBuildingNumber.setRealEstate(realEstate);
				if (null == realEstate.getCadastreBuildingNumbers()) realEstate.setCadastreBuildingNumbers(new HashSet<RealEstateBuildingNumber>());
				realEstate.getCadastreBuildingNumbers().add(realEstateBuildingNumber);
				save(realEstate, context);
				save(realEstateBuildingNumber, context);
				initEntity(realEstateBuildingNumber);
			}

			// 39% chance on protection
			if (random.nextInt(100) > 60) {
				RealEstateProtection realEstateProtection = new RealEstateProtection();
				realEstateProtection.setRealEstate(realEstate);
				if(null ==realEstate.getRealEstateProtections()) realEstate.setRealEstateProtections(new HashSet<RealEstateProtection>());
				realEstate.getRealEstateProtections().add(realEstateProtection);
				save(realEstate, context);
				save(realEstateProtection, context);
				initEntity(realEstateProtection);
			}
		}
		
		// This second selection is drawn independently of the one above. Real estates chosen here
		// get asset items whether or not they took part in relationships.
		Collection<Object> selectedItems1 = selectElements(itemPool.getRealEstatesList());
		for(Object i : selectedItems1){
			RealEstate realEstate = (RealEstate)i;
			RealEstateAssetItem realEstateAssetItem = createRealEstateAssetItem(realEstate);
			initEntity(realEstateAssetItem);
			itemPool.getRealEstateAssetItemList().add(realEstateAssetItem);
		}
		return itemPool;
	}
	
	/**
	 * Picks the asset item subclass that matches the real estate's runtime type and copies its
	 * data. For a Lot that has simplified evidence, a linked evidence item is added with the same
	 * lot origin.
	 */
	private RealEstateAssetItem createRealEstateAssetItem(RealEstate realEstate) {
		Assert.notNull(realEstate, "realEstate must be not null!");
		RealEstateAssetItem newRealEstateItem = null;
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		if(realEstate instanceof Building){
			BuildingREAI newBuilding = new BuildingREAI();
			newBuilding.copyDataFromRealEstate(realEstate);
			newRealEstateItem = newBuilding;
		}else if(realEstate instanceof BuildingUnit){
			BuildingUnitREAI newBuildingUnit = new BuildingUnitREAI();
			newBuildingUnit.copyDataFromRealEstate(realEstate);
			newRealEstateItem = newBuildingUnit;
		}else if(realEstate instanceof ConstructionRight){
			ConstructionRightREAI newConstructionRight = new ConstructionRightREAI();
			newConstructionRight.copyDataFromRealEstate(realEstate);
			newRealEstateItem = newConstructionRight;
		}else if(realEstate instanceof Lot){
			LotREAI newLot = new LotREAI();
			newLot.copyDataFromRealEstate(realEstate);
			newRealEstateItem = newLot;
			if(null!=((Lot)realEstate).getLotSimplifiedEvidence()){
				LotSimplifiedEvidenceREAI lotSimEvidenceReai = new LotSimplifiedEvidenceREAI();
				newLot.setLotSimEvidenceReai(lotSimEvidenceReai);
				lotSimEvidenceReai.setLotReai(newLot);
				lotSimEvidenceReai.setCadastreLotOrigin(((Lot)realEstate).getLotSimplifiedEvidence().getCadastreLotOrigin());				
			}
		}
		// Each relationship in the real estate's incoming set becomes an item relationship. It
		// starts at the new item and keeps the original's target, type and part-of flag.
		for(RealEstateRelationship relation: realEstate.getRealEstateRelTo()){
			RealEstateRelationshipREAI itemRelation = new RealEstateRelationshipREAI();
			itemRelation.setRealEstateFrom(newRealEstateItem);
			itemRelation.setRealEstateTo(relation.getRealEstateTo());
			itemRelation.setRealEstateRelationshipType(relation.getRealEstateRelationshipType());
			itemRelation.setPartOf(relation.getPartOf());
			newRealEstateItem.getRealEstateRelFrom().add(itemRelation);
			save(itemRelation, context);
		}
		save(newRealEstateItem, context);
		return newRealEstateItem;
	}

	/**
	 * Both asset ids must be free. The second call fails for an existing "<id>_tmp" after the
	 * first unit has already been generated.
	 */
	@Override
	public void generateFunctionalUnitFunctionalUnitMerge(String newAssetId) {
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();		

		FunctionalUnit fn = generateFunctionalUnit(newAssetId);
		FunctionalUnit fnTmp = generateFunctionalUnit(newAssetId+"_tmp");
		
		EvaluationRequest request = new EvaluationRequest();
		request.setFunctionalUnit(fn);
		// The main unit points to the request both as its actual and as its evaluation request.
		// The temporary unit is referenced only from the request's side.
		fn.setActualEvaluationRequest(request);
		request.setTempFunctionalUnit(fnTmp);		
		fn.setEvaluationRequest(request);
		request.setAssetId(newAssetId);
		request.setEvaluationId("WMP");
		request.setEvaluationState("WMP");
		request.setState("CREATED");
		
		save(fnTmp, context);
		save(fn, context);
		save(request, context);		
		
	}
	
	/**
	 * Makes ten calls, each producing a certificate that holds three newly generated real estates.
	 */
	private Set<PropertyCertificate> generatePrePropertyCertificates(FunctionalUnit functionalUnit, MethodExecutionContext context) {
		Set<PropertyCertificate> set = new HashSet<>();
		for (int i = 0; i < 10; i++) {
			set.add(generatePrePropertyCertificate(functionalUnit, context));
		}
		return set;
	}

	private PropertyCertificate generatePrePropertyCertificate(FunctionalUnit functionalUnit, MethodExecutionContext context) {
		PropertyCertificate propertyCertificate = new PropertyCertificate();
		propertyCertificate.setFunctionalUnit(functionalUnit);
		HashSet<RealEstate> realEstates = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			// Java's remainder keeps the sign, so this gives -3..3. Negative values reach the
			// default branch of generateRealEstate and produce a Building.
			RealEstate realEstate = generateRealEstate(random.nextInt() % 4);
			realEstate.setPropertyCertificate(propertyCertificate);
			realEstates.add(realEstate);
			save(realEstate, context);
		}
		propertyCertificate.setRealEstates(realEstates);
		save(propertyCertificate, context);
		return propertyCertificate;
	}
	
	/**
	 * Makes ten calls: one fixed call for each type 0..3, then six with a random type.
	 */
	private Set<CollateralAssetItem> generateAssetItems(FunctionalUnit functionalUnit, MethodExecutionContext context) {
		Set<CollateralAssetItem> set = new HashSet<CollateralAssetItem>();
		set.add(generateAssetItem(functionalUnit, context, 0));
		set.add(generateAssetItem(functionalUnit, context, 1));
		set.add(generateAssetItem(functionalUnit, context, 2));
		set.add(generateAssetItem(functionalUnit, context, 3));
		for (int i = 0; i < 6; i++) {
			set.add(generateAssetItem(functionalUnit, context));
		}
		return set;
	}

	private CollateralAssetItem generateAssetItem(FunctionalUnit functionalUnit, MethodExecutionContext context) {
		return generateAssetItem(functionalUnit, context, random.nextInt(4));
	}

	/**
	 * The real estate receives a second five-digit id that replaces the one set in
	 * generateRealEstate. The asset item copies it, so both carry the same id.
	 */
	private CollateralAssetItem generateAssetItem(FunctionalUnit functionalUnit, MethodExecutionContext context, int type) {
		RealEstateAssetItem realEstateAssetItem = new RealEstateAssetItem();
		realEstateAssetItem.setAsset(functionalUnit);
		RealEstate realEstate = generateRealEstate(type);
		realEstate.setRealEstateID(getNumbers(5));
		realEstateAssetItem.setRealEstateID(realEstate.getRealEstateID());
		save(realEstate, context);
		save(realEstateAssetItem, context);
		return realEstateAssetItem;
	}

	/**
	 * Maps 0 to Lot, 1 to Building and 2 to BuildingUnit, and any other value to Building. Every
	 * result gets a five-digit numeric id.
	 */
	private RealEstate generateRealEstate(int type) {
		RealEstate realEstate = null;
		switch (type) {
		case 0:
			realEstate = generateLot();
			break;
		case 1:
			realEstate = generateBuilding();
			break;
		case 2:
			realEstate = generateBuildingUnit();
			break;
		default:
			realEstate = generateBuilding();
			break;
		}
		realEstate.setRealEstateID(getNumbers(5));
		return realEstate;
	}

	/**
	 * Fills only descriptive and cadastre fields with random lowercase letters. The lot is
	 * returned unsaved.
	 */
	private Lot generateLot() {
		Lot lot = new Lot();
		lot.setDescription(getChars(15));
		lot.setCadastreLotNumberMain(getChars(5));
		lot.setCadastreLotNumberAdditional(getChars(6));
		lot.setCadastreLotEvidenceType(getChars(7));
		lot.setCadastreLotNumberingType(getChars(3));
		return lot;
	}

	/**
	 * The building is returned unsaved; callers link and save it.
	 */
	private Building generateBuilding() {
		Building building = new Building();
		building.setDescription(getChars(15));
		building.setCadastreCityPart(getChars(6));
		building.setCadastreBuildingType(getChars(3));
		return building;
	}

	private BuildingUnit generateBuildingUnit() {
		BuildingUnit buildingUnit = new BuildingUnit();
		buildingUnit.setDescription(getChars(15));
		// Building and unit numbers are digit strings from getNumbers, while the unit type is
		// letters.
		buildingUnit.setCadastreBuildingNumber(getNumbers(4));
		buildingUnit.setCadastreBuildingUnitNumber(getNumbers(5));
		buildingUnit.setCadastreBuildingUnitType(getChars(3));
		return buildingUnit;
	}

}
