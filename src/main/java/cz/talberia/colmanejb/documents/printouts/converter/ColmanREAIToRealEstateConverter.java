/*
 * Turns a real estate asset item into an output RealEstate element, filling one branch chosen by
 * the item's concrete class. The entry methods reload the item by id, unwrap Hibernate proxies and
 * dispatch; branch converters check required fields, throwing ValidationException with a message
 * key and the item's description, and map codes through TemplateConverter.getCdmMappedValue.
 * Related buildings, lots and construction rights are reached mainly through IS_WITHIN
 * relationships, each target read as an asset item when one matches by real estate id on its
 * property certificate, else as a model real estate. Lots are grouped into cadastre blocks by
 * territory, then sorted.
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
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.Building;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingCadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingUnit;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingUnitBuilding;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingUnitConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.BuildingUnitLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.CadastreBuildingNumber;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ConstructionRight;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ConstructionRightLot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.Lot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.LotBuilding;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.LotSimlifiedEvidence;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.NRRECadastreBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.NonExistentRELot;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.NonRegistredRealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstate;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstateCadastreBlockP;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstateDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstateGeometricScheme;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.SelfComparator;

import hu.appello.webdp.ejb.core.CrudManager;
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
public class ColmanREAIToRealEstateConverter extends AbstractConverter implements InterfaceConverter<RealEstateAssetItem, RealEstate> {

    /**
     * Relationship type value that the relationship scans compare against; a relationship with any
     * other type, or with a null type, is skipped by those scans because the comparison is made on
     * this constant. convertBuildingUnit is the one place that still gathers lots over
     * relationships of other types.
     */
    public static final String IS_WITHIN = "P";

    /**
     * Creates the elements of the output model built here: the RealEstate root, its branches,
     * lots, cadastre blocks and the list containers, which are created lazily when first needed.
     */
    private final ObjectFactory realEstateObjectFactory = new ObjectFactory();

    /**
     * Factory for the string types of the output model; used here only for the coownership share
     * fraction of a building unit.
     */
    private final cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory stringObjectFactory = new cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory();

    /**
     * Held only for initCadastreBlockFromPropertyCertificate, which fills a newly created cadastre
     * block from a property certificate; the three block-forming methods share this one instance.
     */
    private final ColmanDocumentToCorpRealEstatePledgeAgreementConverter corpRealEstatePledgeAgreementConverter = new ColmanDocumentToCorpRealEstatePledgeAgreementConverter();

    /**
     * Obtained through EJBHelper once, when the converter is constructed; it serves the id lookups
     * that pair asset items with model real estates on the same property certificate.
     */
    private final PropertyCertificateManager propertyCertificateManager = EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);

    /**
     * Creates an empty RealEstate and fills it through the two-argument overload. If the item's
     * class matches no branch, the element comes back with no branch set; a ValidationException
     * thrown by a branch propagates and no element is returned.
     */
    @Override
    public RealEstate convert(RealEstateAssetItem sourceObj) {
        RealEstate resultObj = realEstateObjectFactory.createRealEstate();
        convert(sourceObj, resultObj);
        return resultObj;
    }

    /**
     * Fills at most one branch of resultObj; branches already set by the caller are left as they
     * were, since only the matching setter is called.
     */
    @Override
    public void convert(RealEstateAssetItem sourceObj, RealEstate resultObj) {
        // TemplateConverter.getImplementation is applied before the id is read, and its result
        // replaces the parameter for the rest of the method.
        sourceObj = TemplateConverter.getImplementation(sourceObj);

        // An item with an id is re-read through CrudManager, so the conversion works on the
        // instance that manager returns rather than the caller's object. Hibernate.initialize
        // loads it, and the proxy is unwrapped because a proxy is an instance of the proxied class
        // only, so the subclass checks below would otherwise miss. An item without an id is
        // converted as passed.
        if (sourceObj.getId() != null ) {
            sourceObj = EJBHelper.getInstance().getEjb(CrudManager.class).find(RealEstateAssetItem.class, sourceObj.getId());
            Hibernate.initialize(sourceObj);
            if (sourceObj instanceof HibernateProxy) {
                sourceObj = (RealEstateAssetItem) ((HibernateProxy) sourceObj).getHibernateLazyInitializer().getImplementation();
            }
        }

        // The checks run top to bottom and the first matching class wins, so a class that extends
        // another listed class has to stay above it. Each branch builds a fresh element and hands
        // it to its one setter.
        if (sourceObj instanceof BuildingUnitREAI) {
            BuildingUnit unitResult = convertBuildingUnit((BuildingUnitREAI) sourceObj);
            resultObj.setBuildingUnit(unitResult);
        } else if (sourceObj instanceof BuildingREAI) {
            Building buildingResult = convertBuilding((BuildingREAI) sourceObj);
            resultObj.setBuilding(buildingResult);
        } else if (sourceObj instanceof LotREAI) {
            Lot lotResult = convertLot((LotREAI) sourceObj);
            resultObj.setLot(lotResult);
        } else if (sourceObj instanceof ConstructionRightREAI) {
            ConstructionRight rightResult = convertConstructionRight((ConstructionRightREAI) sourceObj);
            resultObj.setConstructionRight(rightResult);
        } else if (sourceObj instanceof PlannedLot) {
            final PlannedLot plannedLotSource = (PlannedLot) sourceObj;
            final cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.PlannedLot plannedLotResult = convertPlannedLot(plannedLotSource);
            resultObj.setPlannedLot(plannedLotResult);
        } else if (sourceObj instanceof NonRegisteredREAI) {
            final NonRegisteredREAI nonRegSource = (NonRegisteredREAI) sourceObj;
            final NonRegistredRealEstate nonRegResult = convertNonRegisteredRealEstate(nonRegSource);
            resultObj.setNonRegistredRealEstate(nonRegResult);
        }
    }

    /**
     * Wraps the fill method below with a fresh Building element from the factory.
     */
    private Building convertBuilding(BuildingREAI sourceObj) {
        Building resultObj = realEstateObjectFactory.createBuilding();
        convertBuilding(sourceObj, resultObj);
        return resultObj;
    }

    /**
     * Fills a top-level Building from an asset item: checks the building type, copies the number,
     * maps the code values, adds its distinct building numbers, and attaches cadastre blocks built
     * from the lots the building has IS_WITHIN relationships to. A building with no such lot is
     * rejected.
     */
    private void convertBuilding(BuildingREAI sourceObj, Building resultObj) {
        // The building type is required while the other code fields are mapped without checks; the
        // exception carries the item description so the message can name the item.
        if (sourceObj.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }

        resultObj.setCadastreBuildingNumber(sourceObj.getCadastreBuildingNumber());

        // Each code goes through its own mapping table, named by the first argument; usage, city
        // part and real estate type are passed to the mapping as read, null included.
        resultObj.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", sourceObj.getCadastreBuildingType()));

        resultObj.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", sourceObj.getCadastreBuildingUsage()));

        resultObj.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", sourceObj.getCadastreCityPart()));

        resultObj.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", sourceObj.getRealEstateType()));

        // The container list is created only when there is at least one number to add, and numbers
        // are written in sorted order so the output does not follow the set's iteration order.
        if (!sourceObj.getReBuildingNumReai().isEmpty()) {
            if (resultObj.getCadastreBuildingNumbers() == null) resultObj.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            // The sort compares numbers as strings, so "12" comes before "7"; entries with equal
            // numbers keep their set order because Collections.sort is stable.
            outer: for (RealEstateBuildingNumberREAI rebn : getSortedBuildingNumbers(sourceObj.getReBuildingNumReai())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                // The city part is mapped before comparing, so two source entries whose raw city
                // parts map to the same value count as duplicates.
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber : resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    // Skips the entry when an element with the same number and the same mapped
                    // city part is already in the list, including elements present before this
                    // call. For example "12" in parts A and B gives two elements, while "12" in
                    // part A twice gives one. StringUtils.isEqual decides how null numbers or
                    // parts match.
                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) continue outer;
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);

                resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }

        // The blocks container is created only if missing, and the blocks from this call are
        // appended to whatever it already holds.
        if (resultObj.getCadastreBlocks() == null) resultObj.setCadastreBlocks(realEstateObjectFactory.createBuildingCadastreBlocks());
        List<BuildingCadastreBlock> cadastreBlocks = formBuildingCadastreBlocks(sourceObj);
        // Zero blocks means no IS_WITHIN relationship led to a lot in either form, since a block
        // is created only when a lot is added to it.
        if (cadastreBlocks.size() == 0) {
            throw new ValidationException("cscollateral/missingLotsForBuilding", false, new Object[] {});
        }
        resultObj.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
    }

    /**
     * Same steps as the asset-item variant above, read from a model Building: type check, number,
     * mapped codes, deduplicated building numbers and required cadastre blocks.
     */
    private void convertBuilding(cz.talberia.colman.model.collateralsandassets.realestate.Building sourceObj, Building resultObj) {
        if (sourceObj.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }

        resultObj.setCadastreBuildingNumber(sourceObj.getCadastreBuildingNumber());

        resultObj.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", sourceObj.getCadastreBuildingType()));

        resultObj.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", sourceObj.getCadastreBuildingUsage()));

        resultObj.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", sourceObj.getCadastreCityPart()));

        resultObj.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", sourceObj.getRealEstateType()));

        // Here the numbers come from getCadastreBuildingNumbers instead of the asset item's number
        // set, and go through the same sort and duplicate check.
        if (!sourceObj.getCadastreBuildingNumbers().isEmpty()) {
            if (resultObj.getCadastreBuildingNumbers() == null) {
                resultObj.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }
            outer: for (RealEstateBuildingNumber rebn : getSortedBuildingNumbers(sourceObj.getCadastreBuildingNumbers())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber : resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart))
                        continue outer;
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);

                resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }

        if (resultObj.getCadastreBlocks() == null) {
            resultObj.setCadastreBlocks(realEstateObjectFactory.createBuildingCadastreBlocks());
        }

        // Uses the model-building overload, which walks this model building's own relationships
        // rather than an asset item's.
        List<BuildingCadastreBlock> cadastreBlocks = formBuildingCadastreBlocks(sourceObj);
        if (cadastreBlocks.size() == 0) {
            throw new ValidationException("cscollateral/missingLotsForBuilding", false, new Object[] {});
        }

        resultObj.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
    }

    /**
     * Fills the building nested inside a lot. Unlike the top-level Building it sets no real estate
     * type and no cadastre blocks; leaving out the blocks also means this path converts no lots,
     * so a lot that converts its building does not lead back into lot conversion.
     */
    private void convertBuilding(BuildingREAI sourceObj, LotBuilding resultObj) {
        if (sourceObj.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }

        resultObj.setCadastreBuildingNumber(sourceObj.getCadastreBuildingNumber());

        resultObj.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", sourceObj.getCadastreBuildingType()));

        resultObj.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", sourceObj.getCadastreBuildingUsage()));

        resultObj.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", sourceObj.getCadastreCityPart()));

        if (!sourceObj.getReBuildingNumReai().isEmpty()) {
            if (resultObj.getCadastreBuildingNumbers() == null) {
                resultObj.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }
            outer: for (RealEstateBuildingNumberREAI rebn : getSortedBuildingNumbers(sourceObj.getReBuildingNumReai())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber : resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart))
                        continue outer;
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);

                resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }
    }

    /**
     * Model-building form of the nested lot building, with the same fields and duplicate handling
     * as the asset-item form above.
     */
    private void convertBuilding(cz.talberia.colman.model.collateralsandassets.realestate.Building sourceObj, LotBuilding resultObj) {
        if (sourceObj.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }

        resultObj.setCadastreBuildingNumber(sourceObj.getCadastreBuildingNumber());

        resultObj.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", sourceObj.getCadastreBuildingType()));

        resultObj.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", sourceObj.getCadastreBuildingUsage()));

        resultObj.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", sourceObj.getCadastreCityPart()));

        if (!sourceObj.getCadastreBuildingNumbers().isEmpty()) {
            if (resultObj.getCadastreBuildingNumbers() == null) {
                resultObj.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }
            outer: for (RealEstateBuildingNumber rebn : getSortedBuildingNumbers(sourceObj.getCadastreBuildingNumbers())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber : resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart))
                        continue outer;
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);

                resultObj.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }
    }

    /**
     * Collects the lots this building has IS_WITHIN relationships to, converts each into a
     * BuildingLot and groups them into one cadastre block per certificate territory. Lots whose
     * certificate is not found share a block keyed by null, which HashMap allows. Blocks are then
     * sorted by territory and each block's lots by RealEstateDefinitionComparator.
     */
    private List<BuildingCadastreBlock> formBuildingCadastreBlocks(BuildingREAI sourceObj) {
        Map<String, BuildingCadastreBlock> areaToBlockMap = new HashMap<String, BuildingCadastreBlock>();
        for (RealEstateRelationshipREAI rel : sourceObj.getRealEstateRelFrom()) {
            // Relationships of other types contribute no lot.
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            // Both values pass through getImplementation, so proxies are unwrapped before the
            // class checks below and a value of the wrong class becomes null.
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

            RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);
            // When an asset item matches the target, it decides alone: a lot item is converted,
            // any other item kind adds nothing, and the model branch below is not tried.
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                    convertLot(lotSource, lotResult);
                    PropertyCertificate pc = getPropertyCertificate(lotSource);
                    // The territory comes from the certificate that getPropertyCertificate finds,
                    // the item's own or one taken from a related item; with no certificate the key
                    // is null.
                    String area = (pc == null) ? null : pc.getCadastreTerritory();

                    // The first lot of a territory creates its block and initialises it from that
                    // lot's certificate, so later lots of the same territory join a block set up
                    // from the first one.
                    if (!areaToBlockMap.containsKey(area)) {
                        BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                        corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                        areaToBlockMap.put(area, cb);
                    }
                    areaToBlockMap.get(area).getLot().add(lotResult);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                convertLot(lotSource, lotResult);
                PropertyCertificate pc = getPropertyCertificate(lotSource);
                String area = (pc == null) ? null : pc.getCadastreTerritory();
                if (!areaToBlockMap.containsKey(area)) {
                    BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                    corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                    areaToBlockMap.put(area, cb);
                }
                areaToBlockMap.get(area).getLot().add(lotResult);
            }
        }
        // HashMap order is arbitrary, so the blocks are sorted by the territory stored on each
        // block and then each block's lots are sorted; the printed order does not follow hash
        // order.
        List<BuildingCadastreBlock> ret = new ArrayList<BuildingCadastreBlock>(areaToBlockMap.values());
        Collections.sort(ret, new CadastreBlockComparatorByCadastreTerritory());
        for (BuildingCadastreBlock elem : ret) {
            Collections.sort(elem.getLot(), new RealEstateDefinitionComparator());
        }
        return ret;
    }

    /**
     * Model-building twin of the method above, walking the model building's outgoing relationships
     * with the same grouping, fallback and sorting.
     */
    private List<BuildingCadastreBlock> formBuildingCadastreBlocks(cz.talberia.colman.model.collateralsandassets.realestate.Building sourceObj) {
        Map<String, BuildingCadastreBlock> areaToBlockMap = new HashMap<String, BuildingCadastreBlock>();
        for (RealEstateRelationship rel : sourceObj.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            final cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            final RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    final LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    final BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                    convertLot(lotSource, lotResult);
                    PropertyCertificate pc = getPropertyCertificate(lotSource);
                    String area = (pc == null) ? null : pc.getCadastreTerritory();
                    if (!areaToBlockMap.containsKey(area)) {
                        BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                        corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                        areaToBlockMap.put(area, cb);
                    }
                    areaToBlockMap.get(area).getLot().add(lotResult);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                convertLot(lotSource, lotResult);
                PropertyCertificate pc = getPropertyCertificate(lotSource);
                String area = (pc == null) ? null : pc.getCadastreTerritory();
                if (!areaToBlockMap.containsKey(area)) {
                    BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                    corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                    areaToBlockMap.put(area, cb);
                }
                areaToBlockMap.get(area).getLot().add(lotResult);
            }
        }
        List<BuildingCadastreBlock> ret = new ArrayList<BuildingCadastreBlock>(areaToBlockMap.values());
        Collections.sort(ret, new CadastreBlockComparatorByCadastreTerritory());
        for (BuildingCadastreBlock elem : ret) {
            Collections.sort(elem.getLot(), new RealEstateDefinitionComparator());
        }
        return ret;
    }

    /**
     * Builds a BuildingUnit in two relationship passes. The first reads the unit's own
     * relationships to find its building (IS_WITHIN only) and every related lot; the second reads
     * the model building's incoming IS_WITHIN relationships marked partOf whose source is a lot or
     * a construction right. The output then carries lots only, a building plus lots, or a
     * construction right plus lots, before the unit's own fields are copied.
     */
    private BuildingUnit convertBuildingUnit(BuildingUnitREAI sourceObj) {
        BuildingUnit resultObj = realEstateObjectFactory.createBuildingUnit();

        // The unit number is checked before any relationship is read, so a unit without it fails
        // before any lookup.
        if (sourceObj.getCadastreBuildingUnitNumber() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingUnitNumberMissing", false, new Object[]{sourceObj.getDescription()});
        }

        // Names ending in 2 hold the model form of the same kind of real estate as their partner.
        // For the building and the construction right the asset-item form is used when both are
        // set; lots from both lot sets are all written.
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

        // When several IS_WITHIN relationships lead to buildings, each overwrites the one before,
        // so the last building in the relationship set's order is kept.
        for (RealEstateRelationshipREAI rel : sourceObj.getRealEstateRelFrom()) {
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof BuildingREAI) {
                    if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                        continue;
                    }
                    buildingOfBuildingUnit = (BuildingREAI) realEstateAssetItemTo;
                    // The model building is looked up from the asset item so the second pass can
                    // read its incoming relationships; it stays null if no model real estate with
                    // the same id is listed on the item's certificate.
                    buildingOfBuildingUnit2 = getRealEstateFromREAI(buildingOfBuildingUnit);
                } else if (realEstateAssetItemTo instanceof LotREAI) {
                    // The lot joins the all-lots set before the relationship type is checked, so
                    // every related lot is written to the output whatever its relationship type; a
                    // lot related twice is kept once, as the set decides by equals.
                    allLotsOfBuildingUnit.add((LotREAI) realEstateAssetItemTo);
                    if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType()) && !"3".equals(sourceObj.getCadastreBuildingUnitType()))
                        continue;
                    lotsOfBuildingUnit.add((LotREAI) realEstateAssetItemTo);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
                if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                    continue;
                }
                // A building found only in model form has no asset item, so the later branches use
                // its model conversion.
                buildingOfBuildingUnit2 = (cz.talberia.colman.model.collateralsandassets.realestate.Building) realEstateTo;
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                // Model lots with no matching asset item are gathered the same way, into the model
                // set, again regardless of relationship type.
                allLotsOfBuildingUnit2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo);
                if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType()) && !"3".equals(sourceObj.getCadastreBuildingUnitType()))
                    continue;
                lotsOfBuildingUnit2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo);
            }
        }

        // Runs only when a model building is known, found either directly in the first pass or
        // matched from the asset-item building.
        if (buildingOfBuildingUnit2 != null) {
            for (RealEstateRelationship rel2 : buildingOfBuildingUnit2.getRealEstateRelTo()) {
                if (!IS_WITHIN.equals(rel2.getRealEstateRelationshipType())) {
                    continue;
                }
                // A null partOf counts as false, so only relationships explicitly marked partOf
                // take part.
                if (rel2.getPartOf() == null || !rel2.getPartOf()) {
                    continue;
                }
                cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate2From = getImplementation(rel2.getRealEstateFrom(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

                RealEstateAssetItem realEstateAssetItem2From = getREAIFromRealEstate(realEstate2From);
                if (realEstateAssetItem2From != null) {
                    if (realEstateAssetItem2From instanceof ConstructionRightREAI) {
                        // A later construction right overwrites an earlier one, while lots
                        // accumulate in a set.
                        constructionRightPartOfBuilding = (ConstructionRightREAI) realEstateAssetItem2From;
                    } else if (realEstateAssetItem2From instanceof LotREAI) {
                        lotsPartOfBuilding.add((LotREAI) realEstateAssetItem2From);
                    }
                } else if (realEstate2From instanceof cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight) {
                    constructionRightPartOfBuilding2 = (cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight) realEstate2From;
                } else if (realEstate2From instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                    lotsPartOfBuilding2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstate2From);
                }
            }
        }

        // Case order: any lot found in the second pass gives a unit with lots only, no building
        // and no construction right. Otherwise a unit without a construction right needs a
        // building, and a construction right, when present, is set instead of the building.
        if (lotsPartOfBuilding.size() > 0 || lotsPartOfBuilding2.size() > 0) {
            for (LotREAI lot : allLotsOfBuildingUnit) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                // Asset-item lots go through convertLotWithBuildingUnit with this unit, so a model
                // building that contains the unit can replace another model building already
                // picked for the lot.
                convertLotWithBuildingUnit(lot, lotResult, sourceObj);
                if (resultObj.getLots() == null) {
                    resultObj.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                resultObj.getLots().getLot().add(lotResult);
            }
            for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot : allLotsOfBuildingUnit2) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                // Model lots use the plain model overload, which keeps the last IS_WITHIN building
                // it meets.
                convertLot(lot, lotResult);
                if (resultObj.getLots() == null) {
                    resultObj.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                resultObj.getLots().getLot().add(lotResult);
            }
        } else {
            // With neither construction right form found, the unit needs a building: the
            // asset-item building is preferred, and a unit with neither building form is rejected.
            if (constructionRightPartOfBuilding == null && constructionRightPartOfBuilding2 == null) {
                BuildingUnitBuilding buildingResult = realEstateObjectFactory.createBuildingUnitBuilding();
                if (buildingOfBuildingUnit != null) {
                    convertBuilding(buildingOfBuildingUnit, buildingResult);
                } else if (buildingOfBuildingUnit2 != null) {
                    convertBuilding(buildingOfBuildingUnit2, buildingResult);
                } else {
                    throw new ValidationException("cscollateral/cadastreBuildingUnitBuildingMissing", false, new Object[]{sourceObj.getDescription()});
                }
                resultObj.setBuilding(buildingResult);
                for (LotREAI lot : allLotsOfBuildingUnit) {
                    BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                    convertLotWithBuildingUnit(lot, lotResult, sourceObj);
                    if (resultObj.getLots() == null) {
                        resultObj.setLots(realEstateObjectFactory.createBuildingUnitLots());
                    }
                    resultObj.getLots().getLot().add(lotResult);
                }
                for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot : allLotsOfBuildingUnit2) {
                    BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                    convertLot(lot, lotResult);
                    if (resultObj.getLots() == null) {
                        resultObj.setLots(realEstateObjectFactory.createBuildingUnitLots());
                    }
                    resultObj.getLots().getLot().add(lotResult);
                }
            } else {
                // The asset-item right is preferred; reaching the else branch means only the model
                // right was found, since the enclosing test ensures at least one of them is set.
                if (constructionRightPartOfBuilding != null) {
                    BuildingUnitConstructionRight rightResult = realEstateObjectFactory.createBuildingUnitConstructionRight();
                    convertConstructionRight(constructionRightPartOfBuilding, rightResult);
                    resultObj.setConstructionRight(rightResult);
                } else {
                    BuildingUnitConstructionRight rightResult = realEstateObjectFactory.createBuildingUnitConstructionRight();
                    convertConstructionRight(constructionRightPartOfBuilding2, rightResult);
                    resultObj.setConstructionRight(rightResult);
                }
                for (LotREAI lot : allLotsOfBuildingUnit) {
                    BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                    convertLotWithBuildingUnit(lot, lotResult, sourceObj);
                    if (resultObj.getLots() == null) {
                        resultObj.setLots(realEstateObjectFactory.createBuildingUnitLots());
                    }
                    resultObj.getLots().getLot().add(lotResult);
                }
                for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot : allLotsOfBuildingUnit2) {
                    BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                    convertLot(lot, lotResult);
                    if (resultObj.getLots() == null) {
                        resultObj.setLots(realEstateObjectFactory.createBuildingUnitLots());
                    }
                    resultObj.getLots().getLot().add(lotResult);
                }

            }
        }

        // Lots from both sets share one list and are sorted, so their order does not follow
        // HashSet iteration.
        if (resultObj.getLots() != null) {
            Collections.sort(resultObj.getLots().getLot(), new RealEstateDefinitionComparator());
            BuildingUnitLot lotWithBuilding = null;
            // After sorting, the first lot that carries a building becomes lotWithBuilding; if no
            // lot has one the field is left unset. For example with lot 10 without a building and
            // lot 12 with one, lot 12 is chosen.
            for (BuildingUnitLot lot : resultObj.getLots().getLot()) {
                if (lot.getLotBuilding() != null){
                    lotWithBuilding = lot;
                    break;
                }
            }
            if (lotWithBuilding != null){
                resultObj.setLotWithBuilding(lotWithBuilding);
            }
        }

        // Plain unit fields are written after the relationship-dependent parts; the building
        // number and unit number are copied as stored, while unit type, usage and real estate type
        // are mapped.
        resultObj.setCadastreBuildingNumber(sourceObj.getCadastreBuildingNumber());
        resultObj.setCadastreBuildingUnitNumber(sourceObj.getCadastreBuildingUnitNumber());
        resultObj.setCadastreBuildingUnitType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUnitType", sourceObj.getCadastreBuildingUnitType()));
        resultObj.setCadastreBuildingUnitUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUnitUsage", sourceObj.getCadastreBuildingUnitUsage()));

        //pozor - rozbijame zlomek na citatel a jmenovatel, abychom zabranily redukci (v BOM jsou citatel a jmenovatel zvlast)
        BigInteger[] fractionFrom = PledgerRuleFunctions.convertStringToFractionNoReduce(sourceObj.getCoownershipShare());
        // The two parts are written as decimal strings, element 0 as numerator and element 1 as
        // denominator.
        CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
        fractionTo.setNumerator(fractionFrom[0].toString());
        fractionTo.setDenominator(fractionFrom[1].toString());
        resultObj.setCoownershipShare(fractionTo);

        resultObj.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", sourceObj.getRealEstateType()));

        return resultObj;
    }

    /**
     * Wraps the fill method below with a fresh ConstructionRight element.
     */
    private ConstructionRight convertConstructionRight(ConstructionRightREAI sourceObj) {
        ConstructionRight resultObj = realEstateObjectFactory.createConstructionRight();
        convertConstructionRight(sourceObj, resultObj);
        return resultObj;
    }

    /**
     * Fills a construction right with the lots it has IS_WITHIN relationships to, using a matching
     * asset item over the model lot for each target, then sorts them; a right with no lot is
     * rejected. New lots are appended to any already in the list.
     */
    private void convertConstructionRight(ConstructionRightREAI sourceObj, ConstructionRight resultObj) {
        if (resultObj.getLots() == null) resultObj.setLots(realEstateObjectFactory.createConstructionRightLots());
        for (RealEstateRelationshipREAI rel : sourceObj.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                    convertLot(lotSource, lotResult);
                    resultObj.getLots().getLot().add(lotResult);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                convertLot(lotSource, lotResult);
                resultObj.getLots().getLot().add(lotResult);
            }
        }
        // Zero lots after the scan means no IS_WITHIN relationship led to a lot in either form.
        if (resultObj.getLots().getLot().size() == 0) {
            throw new ValidationException("cscollateral/lotForConstructionRightMissing", false, new Object[]{sourceObj.getDescription()});
        }
        Collections.sort(resultObj.getLots().getLot(), new RealEstateDefinitionComparator());
        // The real estate type is copied as stored, without a code mapping.
        resultObj.setRealEstateType(sourceObj.getRealEstateType());
    }

    /**
     * Model-right twin of the method above, with the same lot lookup, empty check and sort.
     */
    private void convertConstructionRight(cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight sourceObj, ConstructionRight resultObj) {
        if (resultObj.getLots() == null) resultObj.setLots(realEstateObjectFactory.createConstructionRightLots());
        for (RealEstateRelationship rel : sourceObj.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                    convertLot(lotSource, lotResult);
                    resultObj.getLots().getLot().add(lotResult);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                convertLot(lotSource, lotResult);
                resultObj.getLots().getLot().add(lotResult);
            }
        }
        if (resultObj.getLots().getLot().size() == 0) {
            throw new ValidationException("cscollateral/lotForConstructionRightMissing", false, new Object[]{sourceObj.getDescription()});
        }
        Collections.sort(resultObj.getLots().getLot(), new RealEstateDefinitionComparator());
        resultObj.setRealEstateType(sourceObj.getRealEstateType());
    }

    /**
     * A lot converted outside any building unit; with a null container a model building is taken
     * only while no building is set yet.
     */
    private Lot convertLot(LotREAI sourceObj) {
        return convertLotWithBuildingUnit(sourceObj, null);
    }

    private Lot convertLotWithBuildingUnit(LotREAI sourceObj, BuildingUnitREAI containerBuildingUnit) {
        Lot resultObj = realEstateObjectFactory.createLot();
        convertLotWithBuildingUnit(sourceObj, resultObj, containerBuildingUnit);
        return resultObj;
    }

    /**
     * Fills an existing lot element, such as a BuildingLot or ConstructionRightLot, with no
     * container unit.
     */
    private void convertLot(LotREAI sourceObj, Lot resultObj) {
        convertLotWithBuildingUnit(sourceObj, resultObj, null);
    }

    /**
     * Fills a lot: area, required evidence type and main number, mapped codes, optional simplified
     * evidence and the building the lot has an IS_WITHIN relationship to. containerBuildingUnit,
     * when not null, steers which model building is kept when several qualify.
     */
    private void convertLotWithBuildingUnit(LotREAI sourceObj, Lot resultObj, BuildingUnitREAI containerBuildingUnit) {
        try {
            // The area text is parsed with Float.parseFloat; null or unparseable text gives 0. For
            // example "1250.5" gives 1250.5, while "1250,5" throws NumberFormatException and gives
            // 0.
            if (sourceObj.getCadastreLotArea() != null) {
                resultObj.setCadastreLotArea(Float.parseFloat(sourceObj.getCadastreLotArea()));
            } else {
                resultObj.setCadastreLotArea(0f);
            }
        } catch (NumberFormatException nfe) {
            resultObj.setCadastreLotArea(0f);
        }
        // The evidence type and main number are required; nothing here catches the
        // ValidationException, so a missing value aborts the whole conversion.
        if (sourceObj.getCadastreLotEvidenceType() == null) {
            throw new ValidationException("cscollateral/cadastreLotEvidenceTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }
        if (sourceObj.getCadastreLotNumberMain() == null) {
            throw new ValidationException("cscollateral/cadastreLotNumberMainMissing", false, new Object[]{sourceObj.getDescription()});
        }
        resultObj.setCadastreLotCategory(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotCategory", sourceObj.getCadastreLotCategory()));
        resultObj.setCadastreLotEvidenceType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotEvidenceType", sourceObj.getCadastreLotEvidenceType()));
        resultObj.setCadastreLotNumberAdditional(sourceObj.getCadastreLotNumberAdditional());
        resultObj.setCadastreLotNumberingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotNumberingType", sourceObj.getCadastreLotNumberingType()));
        resultObj.setCadastreLotNumberMain(sourceObj.getCadastreLotNumberMain());
        resultObj.setCadastreLotUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotUsage", sourceObj.getCadastreLotUsage()));

        // Simplified evidence is written only when the source has it;
        // RealEstateDefinitionComparator places a lot in its own category by the presence of this
        // element.
        if (sourceObj.getLotSimEvidenceReai() != null) {
            LotSimlifiedEvidence lse = realEstateObjectFactory.createLotSimlifiedEvidence();
            lse.setCadastreLotOrigin(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotOrigin", sourceObj.getLotSimEvidenceReai().getCadastreLotOrigin()));
            lse.setLotPart(sourceObj.getLotSimEvidenceReai().getLotPart());
            lse.setOriginalCadastreTerritory(sourceObj.getLotSimEvidenceReai().getOriginalCadastreTerritory());

            resultObj.setLotSimlifiedEvidence(lse);
        }

        // For each IS_WITHIN target an asset-item building replaces any building set before, while
        // a model building is set only under the condition below, so when both kinds occur the
        // order of the relationship set can change which building is kept.
        for (RealEstateRelationshipREAI rel : sourceObj.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
            if (realEstateAssetItemTo != null) {
                // An asset-item building is taken without any check against the container unit.
                if (realEstateAssetItemTo instanceof BuildingREAI) {
                    BuildingREAI buildingSource = (BuildingREAI) realEstateAssetItemTo;
                    LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                    convertBuilding(buildingSource, buildingResult);

                    resultObj.setLotBuilding(buildingResult);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
                cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource = (cz.talberia.colman.model.collateralsandassets.realestate.Building) realEstateTo;
                // a building already set is only replaced by one containing the container building unit
                if (resultObj.getLotBuilding() == null || (containerBuildingUnit != null && isContainsBuildingUnit(buildingSource, containerBuildingUnit))) {
                    LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                    convertBuilding(buildingSource, buildingResult);
                    resultObj.setLotBuilding(buildingResult);
                }
            }
        }

        resultObj.setRealEstateType(sourceObj.getRealEstateType());
    }

    /**
     * Tells whether the model building has an IS_WITHIN relationship to a target whose matching
     * asset item equals the given unit. Targets with no matching asset item, or an item of another
     * kind, are passed over; the first match returns true.
     */
    private boolean isContainsBuildingUnit(cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource, BuildingUnitREAI containerBuildingUnit) {
        for (RealEstateRelationship rel : buildingSource.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
            if (realEstateAssetItemTo != null && (realEstateAssetItemTo instanceof BuildingUnitREAI)) {
                BuildingUnitREAI buildingUnitTo = (BuildingUnitREAI) realEstateAssetItemTo;
                // The match is decided by BuildingUnitREAI.equals, not by identity.
                if (buildingUnitTo.equals(containerBuildingUnit)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Model-lot form of the lot fill. It has no container unit, so each IS_WITHIN building it
     * meets, in either form, overwrites the one before and the last one is kept.
     */
    private void convertLot(cz.talberia.colman.model.collateralsandassets.realestate.Lot sourceObj, Lot resultObj) {
        try {
            if (sourceObj.getCadastreLotArea() != null) {
                resultObj.setCadastreLotArea(Float.parseFloat(sourceObj.getCadastreLotArea()));
            } else {
                resultObj.setCadastreLotArea(0f);
            }
        } catch (NumberFormatException nfe) {
            resultObj.setCadastreLotArea(0f);
        }
        if (sourceObj.getCadastreLotEvidenceType() == null) {
            throw new ValidationException("cscollateral/cadastreLotEvidenceTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }
        if (sourceObj.getCadastreLotNumberMain() == null) {
            throw new ValidationException("cscollateral/cadastreLotNumberMainMissing", false, new Object[]{sourceObj.getDescription()});
        }
        resultObj.setCadastreLotCategory(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotCategory", sourceObj.getCadastreLotCategory()));
        resultObj.setCadastreLotEvidenceType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotEvidenceType", sourceObj.getCadastreLotEvidenceType()));
        resultObj.setCadastreLotNumberAdditional(sourceObj.getCadastreLotNumberAdditional());
        resultObj.setCadastreLotNumberingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotNumberingType", sourceObj.getCadastreLotNumberingType()));
        resultObj.setCadastreLotNumberMain(sourceObj.getCadastreLotNumberMain());
        resultObj.setCadastreLotUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotUsage", sourceObj.getCadastreLotUsage()));

        if (sourceObj.getLotSimplifiedEvidence() != null) {
            LotSimlifiedEvidence lse = realEstateObjectFactory.createLotSimlifiedEvidence();
            lse.setCadastreLotOrigin(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotOrigin", sourceObj.getLotSimplifiedEvidence().getCadastreLotOrigin()));
            lse.setLotPart(sourceObj.getLotSimplifiedEvidence().getLotPart());
            lse.setOriginalCadastreTerritory(sourceObj.getLotSimplifiedEvidence().getOriginalCadastreTerritory());

            resultObj.setLotSimlifiedEvidence(lse);
        }

        // Targets are unwrapped and their asset item is looked up; a matching BuildingREAI is
        // converted from the asset item, otherwise a model Building target is converted directly.
        for (RealEstateRelationship rel : sourceObj.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof BuildingREAI) {
                    if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                        continue;
                    }
                    BuildingREAI buildingSource = (BuildingREAI) realEstateAssetItemTo;
                    LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                    convertBuilding(buildingSource, buildingResult);
                    resultObj.setLotBuilding(buildingResult);
                }
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
                if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) continue;

                cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource = (cz.talberia.colman.model.collateralsandassets.realestate.Building) realEstateTo;
                LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                convertBuilding(buildingSource, buildingResult);

                resultObj.setLotBuilding(buildingResult);
            }
        }

        resultObj.setRealEstateType(sourceObj.getRealEstateType());
    }

    /**
     * Converts a planned lot after checking its main number, category and numbering type; numbers
     * are written through toString, and codes use the same mapping tables as cadastre lots.
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.PlannedLot convertPlannedLot(final PlannedLot sourceObj) {
        final cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.PlannedLot resultObj = realEstateObjectFactory.createPlannedLot();
        if (sourceObj.getPlannedLotNumberMain() == null) {
            throw new ValidationException("cscollateral/plannedLotNumberMainMissing", false, new Object[]{sourceObj.getDescription()});
        }
        if (sourceObj.getPlannedLotCategory() == null) {
            throw new ValidationException("cscollateral/plannedLotCategoryMissing", false, new Object[]{sourceObj.getDescription()});
        }
        if (sourceObj.getPlannedLotNumberingType() == null) {
            throw new ValidationException("cscollateral/plannedLotNumberingTypeMissing", false, new Object[]{sourceObj.getDescription()});
        }

        // A null area leaves the field unset, where a cadastre lot would get 0; a non-null
        // BigDecimal is narrowed to float.
        try {
            final BigDecimal plannedLotArea = sourceObj.getPlannedLotArea();
            if (plannedLotArea != null) {
                resultObj.setPlannedLotArea(plannedLotArea.floatValue());
            }
        } catch (NumberFormatException nfe) {
            resultObj.setPlannedLotArea(0f);
        }
        resultObj.setPlannedLotCategory(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotCategory", sourceObj.getPlannedLotCategory()));

        // The additional number is optional; the main number below was checked non-null above, so
        // its toString has an object to call on.
        if (sourceObj.getPlannedLotNumberAdditional() != null) {
            resultObj.setPlannedLotNumberAdditional(sourceObj.getPlannedLotNumberAdditional().toString());
        }

        resultObj.setPlannedLotNumberingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotNumberingType", sourceObj.getPlannedLotNumberingType()));
        resultObj.setPlannedLotNumberMain(sourceObj.getPlannedLotNumberMain().toString());

        // The geometric scheme element is always present in the output; its id and origin date are
        // passed through as read, the date by way of ConverterUtil.toXMLGregorianCalendar.
        if (resultObj.getRealEstateGeometricScheme() == null) resultObj.setRealEstateGeometricScheme(realEstateObjectFactory.createRealEstateGeometricScheme());
        final RealEstateGeometricScheme resultGeomScheme = resultObj.getRealEstateGeometricScheme();
        resultGeomScheme.setGeometricSchemeID(sourceObj.getGeometricSchemeID());
        final Date date = sourceObj.getGeometricSchemeOriginDate();
        resultGeomScheme.setGeometricSchemeOriginDate(ConverterUtil.toXMLGregorianCalendar(date));

        resultObj.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", sourceObj.getRealEstateType()));
        return resultObj;
    }

    /**
     * Converts a real estate outside the register: the description is required, and cadastre
     * blocks are attached only when at least one IS_WITHIN lot was found, so the blocks container
     * stays absent otherwise.
     */
    private NonRegistredRealEstate convertNonRegisteredRealEstate(final NonRegisteredREAI sourceObj) {
        final NonRegistredRealEstate resultObj = realEstateObjectFactory.createNonRegistredRealEstate();
        if (sourceObj.getRealEstateDescription() == null) {
            throw new ValidationException("cscollateral/realEstateDescriptionMissing", false, new Object[]{sourceObj.getDescription()});
        }
        List<NRRECadastreBlock> cadastreBlocks = formNonRegCadastreBlocks(sourceObj);
        // Unlike a building, a non-registered real estate with no lots is accepted rather than
        // rejected.
        if (cadastreBlocks != null && cadastreBlocks.size() > 0) {
            if (resultObj.getCadastreBlocks() == null) {
                resultObj.setCadastreBlocks(realEstateObjectFactory.createNRRECadastreBlocks());
            }
            resultObj.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
        }

        resultObj.setRealEstateDescription(sourceObj.getRealEstateDescription());
        resultObj.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", sourceObj.getRealEstateType()));
        return resultObj;
    }

    /**
     * Groups the within-related model lots by certificate territory, as formBuildingCadastreBlocks
     * does. Each lot is converted through its asset item, found through its certificate, or as
     * the model lot when no asset item matches.
     */
    private List<NRRECadastreBlock> formNonRegCadastreBlocks(final NonRegisteredREAI sourceObj) {
        // Keys are certificate territories, with null for lots whose certificate is not found.
        final Map<String, NRRECadastreBlock> areaToBlockMap = new HashMap<String, NRRECadastreBlock>();
        for (final RealEstateRelationshipREAI rel : sourceObj.getRealEstateRelFrom()) {
            if (!IS_WITHIN.equals(rel.getRealEstateRelationshipType())) {
                continue;
            }
            final cz.talberia.colman.model.collateralsandassets.realestate.RealEstate reTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            if (reTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                final cz.talberia.colman.model.collateralsandassets.realestate.Lot modelLot = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) reTo;
                // The lot's asset item, when one matches by id on the lot's certificate, is used
                // for conversion and for the certificate search; otherwise the model lot serves
                // both.
                final LotREAI lotSource = (LotREAI) getREAIFromRealEstate(modelLot);
                final NonExistentRELot lotResult = realEstateObjectFactory.createNonExistentRELot();
                if (lotSource != null) {
                    convertLot(lotSource, lotResult);
                } else {
                    convertLot(modelLot, lotResult);
                }
                // The certificate source follows the conversion source, so the territory key and
                // the block's initial data come from the same object that supplied the lot fields.
                final PropertyCertificate pc = (lotSource != null) ? getPropertyCertificate(lotSource) : getPropertyCertificate(modelLot);
                final String area = (pc == null) ? null : pc.getCadastreTerritory();
                if (!areaToBlockMap.containsKey(area)) {
                    final NRRECadastreBlock cb = realEstateObjectFactory.createNRRECadastreBlock();
                    corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                    areaToBlockMap.put(area, cb);
                }
                areaToBlockMap.get(area).getLot().add(lotResult);
            }
        }
        final List<NRRECadastreBlock> cadastreBlocks = new ArrayList<NRRECadastreBlock>(areaToBlockMap.values());
        Collections.sort(cadastreBlocks, new CadastreBlockComparatorByCadastreTerritory());
        for (final NRRECadastreBlock elem : cadastreBlocks) {
            Collections.sort(elem.getLot(), new RealEstateDefinitionComparator());
        }
        return cadastreBlocks;
    }

    /**
     * Finds the model real estate listed on the asset item's property certificate with the same
     * real estate id, returning the first match, or null when the item has no id, no certificate
     * or no match. T is chosen by the caller and the cast is unchecked, so a mismatched T surfaces
     * as a ClassCastException at the caller.
     */
    private <T extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate, S extends RealEstateAssetItem> T getRealEstateFromREAI(S realEstateAssetItem) {
        T realEstate = null;
        String reid = realEstateAssetItem.getRealEstateID();
        PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
        if (reid != null && pc != null) {
            for (cz.talberia.colman.model.collateralsandassets.realestate.RealEstate re : propertyCertificateManager.getRealEstates(pc.getId())) {
                if (reid.equals(re.getRealEstateID())) {
                    realEstate = (T) re;
                    break;
                }
            }
        }
        return realEstate;
    }

    /**
     * Reverse lookup: the asset item on the real estate's certificate with the same real estate
     * id, or null when the id or certificate is missing or no item matches. Each call asks
     * PropertyCertificateManager for the certificate's items again.
     */
    private <T extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate, S extends RealEstateAssetItem> S getREAIFromRealEstate(T realEstate) {
        String id = realEstate.getRealEstateID();
        PropertyCertificate pc = realEstate.getPropertyCertificate();
        if (id != null && pc != null) {
            for (RealEstateAssetItem rEAI : propertyCertificateManager.getRealEstateAssetItems(pc)) {
                if (id.equals(rEAI.getRealEstateID())) {
                    return (S) rEAI;
                }
            }
        }
        return null;
    }

    /**
     * Returns the object itself or, for a Hibernate proxy, its loaded implementation, but only
     * when clazz accepts the object's real class; a null object or a class mismatch gives null,
     * which the callers' instanceof checks then treat as no match.
     */
    private <T> T getImplementation(T object, Class<T> clazz) {
        if (object == null) return null;
        // Hibernate.getClass initializes a proxy and reports the entity's real class, so the check
        // sees the concrete type rather than the proxy class.
        if (clazz.isAssignableFrom(Hibernate.getClass(object))) {
            if (object instanceof HibernateProxy) {
                return (T) ((HibernateProxy) object).getHibernateLazyInitializer().getImplementation();
            } else {
                return object;
            }
        } else {
            return null;
        }
    }

    /**
     * Certificate for an asset item: its own when set, else it looks up the item's model real
     * estate and takes the first non-null certificate among asset items related to that real
     * estate; null when none is found.
     */
    private PropertyCertificate getPropertyCertificate(RealEstateAssetItem realEstateAssetItem) {
        PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
        if (pc != null) return pc;
        cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate = getRealEstateFromREAI(realEstateAssetItem);
        if (realEstate == null) return null;
        for (RealEstateRelationshipREAI rel : realEstate.getRealEstateReaiRelTo()) {
            RealEstateAssetItem item = rel.getRealEstateFrom();
            if (item != null) {
                pc = item.getPropertyCertificate();
                if (pc != null) return pc;
            }
        }
        return null;
    }

    /**
     * Model form: the real estate's own certificate, else the first non-null certificate among
     * real estates with a relationship to it, else null. Only one level of relationships is
     * searched.
     */
    private PropertyCertificate getPropertyCertificate(cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate) {
        PropertyCertificate pc = realEstate.getPropertyCertificate();
        if (pc != null) return pc;
        for (RealEstateRelationship rel : realEstate.getRealEstateRelTo()) {
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate item = rel.getRealEstateFrom();
            if (item != null) {
                pc = item.getPropertyCertificate();
                if (pc != null) return pc;
            }
        }
        return null;
    }

    // *****************************************************************************************************************************************************
    //                                                         HELP CLASSES
    // *****************************************************************************************************************************************************

    private static class CadastreBlockComparatorByCadastreTerritory extends NullAwareComparator<RealEstateCadastreBlockP> {

        /**
         * Orders cadastre blocks by the territory stored on each block, comparing the strings
         * through SelfComparator wrapped in NullAwareComparator; the block comparison itself reads
         * the territory with no null check and is wrapped in NullAwareComparator as well.
         */
        public CadastreBlockComparatorByCadastreTerritory() {
            super(new Comparator<RealEstateCadastreBlockP>() {
                Comparator<String> comparator = new NullAwareComparator<String>(new SelfComparator<String>());

                @Override
                public int compare(RealEstateCadastreBlockP o1, RealEstateCadastreBlockP o2) {
                    String t1 = o1.getCadastreTerritory();
                    String t2 = o2.getCadastreTerritory();
                    return comparator.compare(t1, t2);
                }
            });
        }
    }

    /**
     * Orders real estate definitions first by category, in the declaration order of
     * RealEstateAssetItemSortType, then by keys that depend on the category. Both sides share a
     * category before any key is read, so each cast below matches the type getSortType checked.
     * Categories without keys, and definitions tied on every key, compare as 0 and keep their
     * order under the stable Collections.sort.
     */
    private static class RealEstateDefinitionComparator implements Comparator<RealEstateDefinition> {


        /**
         * Declaration order is the sort order, so moving a constant moves that category in every
         * sorted list. For example a lot in simplified evidence sorts before every building, while
         * a lot in ALL_REMAINING_LOTS sorts after every building.
         */
        private enum RealEstateAssetItemSortType {
            LOTS_IN_CADASTRE_BUILDING_LOTS, LOTS_IN_CADASTRE_LAND_LOTS, LOTS_IN_SIMPLIFIED_EVIDENCE,
            BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER, ALL_OTHER_BUILDINGS, ALL_REMAINING_LOTS,
            CONSTRUCTION_RIGHTS, BUILDING_UNITS, NON_REGISTERED_REAL_ESTATES,
            OTHER;
        }

        /**
         * Number fields go through NumberAsStringComparator inside NullAwareComparator; the lot
         * origin ranks are compared as Integers through SelfComparator.
         */
        private Comparator<String> numberComparator = new NullAwareComparator<String>(new NumberAsStringComparator());
        private Comparator<Integer> integerComparator = new SelfComparator<Integer>();

        public RealEstateDefinitionComparator() {
        }

        @Override
        public int compare(RealEstateDefinition o1, RealEstateDefinition o2) {
            RealEstateAssetItemSortType type1 = getSortType(o1);
            RealEstateAssetItemSortType type2 = getSortType(o2);
            if (type1.ordinal() < type2.ordinal()) return -1;
            if (type1.ordinal() > type2.ordinal()) return 1;
            int c;
            switch (type1) {
                // Buildings in this category are ordered by the main and then the additional
                // number of their first lot, taken from the first cadastre block that holds a lot.
                case ALL_OTHER_BUILDINGS: {
                    BuildingLot buildingLot1 = getLotFor((Building) o1);
                    BuildingLot buildingLot2 = getLotFor((Building) o2);
                    // The same lot object, or both null, compares equal; a building without a lot
                    // sorts after one with a lot.
                    if (buildingLot1 == buildingLot2) {
                        return 0;
                    }
                    if (buildingLot1 == null) {
                        return 1;
                    }
                    if (buildingLot2 == null) {
                        return -1;
                    }
                    c = numberComparator.compare(buildingLot1.getCadastreLotNumberMain(), buildingLot2.getCadastreLotNumberMain());
                    if (c != 0) {
                        return c;
                    }
                    c = numberComparator.compare(buildingLot1.getCadastreLotNumberAdditional(), buildingLot2.getCadastreLotNumberAdditional());
                    if (c != 0) {
                        return c;
                    }
                    break;
                }
                // Ordered by building number through the number-as-string comparator.
                case BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER: {
                    c = numberComparator.compare(((Building) o1).getCadastreBuildingNumber(), ((Building) o2).getCadastreBuildingNumber());
                    if (c != 0) {
                        return c;
                    }
                    break;
                }
                // Building units are ordered by unit number through the number-as-string
                // comparator.
                case BUILDING_UNITS: {
                    c = numberComparator.compare(((BuildingUnit) o1).getCadastreBuildingUnitNumber(), ((BuildingUnit) o2).getCadastreBuildingUnitNumber());
                    if (c != 0) {
                        return c;
                    }
                    break;
                }
                // Construction rights follow the same rule as the other buildings, using their
                // first lot.
                case CONSTRUCTION_RIGHTS: {
                    ConstructionRightLot constructionRightLot1 = getLotFor((ConstructionRight) o1);
                    ConstructionRightLot constructionRightLot2 = getLotFor((ConstructionRight) o2);
                    if (constructionRightLot1 == constructionRightLot2) {
                        return 0;
                    }
                    if (constructionRightLot1 == null) {
                        return 1;
                    }
                    if (constructionRightLot2 == null) {
                        return -1;
                    }
                    c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberMain(), constructionRightLot2.getCadastreLotNumberMain());
                    if (c != 0) {
                        return c;
                    }
                    c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberAdditional(), constructionRightLot2.getCadastreLotNumberAdditional());
                    if (c != 0) {
                        return c;
                    }
                    break;
                }
                // These lots are ordered by main number, then additional number; for example main
                // 15 with additional 2 sorts after main 15 with additional 1 and before main 16,
                // both keys going through the number-as-string comparator.
                case LOTS_IN_CADASTRE_BUILDING_LOTS:
                case LOTS_IN_CADASTRE_LAND_LOTS:
                case ALL_REMAINING_LOTS: {
                    Lot lot1 = (Lot) o1;
                    Lot lot2 = (Lot) o2;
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
                // Lots in simplified evidence sort first by origin rank, then by number.
                // getSortType gives this category only when the simplified evidence is present, so
                // the getters below have an object to read.
                case LOTS_IN_SIMPLIFIED_EVIDENCE: {
                    Lot lot1 = (Lot) o1;
                    Lot lot2 = (Lot) o2;
                    int origin1 = convertCadastreLotOrigin(lot1.getLotSimlifiedEvidence().getCadastreLotOrigin());
                    int origin2 = convertCadastreLotOrigin(lot2.getLotSimlifiedEvidence().getCadastreLotOrigin());
                    c = integerComparator.compare(origin1, origin2);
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
            }
            return 0;
        }

        /**
         * Ranks the listed origin codes 1 to 3 in the order shown; null and any other code rank 4
         * and come last. For example "RP" (rank 2) sorts before an unlisted code (rank 4).
         */
        private int convertCadastreLotOrigin(String cadastreLotOrigin) {
            if (cadastreLotOrigin == null) return 4;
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
         * Returns the right's first lot, or null if the lot list is empty; the loop exits on its
         * first element.
         */
        private ConstructionRightLot getLotFor(ConstructionRight constructionRight) {
            for (ConstructionRightLot lot : constructionRight.getLots().getLot()) {
                return lot;
            }
            return null;
        }

        /**
         * Returns the first lot of the first cadastre block that holds one, or null when no block
         * holds a lot; empty blocks are passed over.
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
         * Classifies one definition by the mapped codes stored on the output element: lots by
         * evidence type, numbering type and simplified evidence, buildings by building type, the
         * remaining kinds by class. An unknown class falls into OTHER.
         */
        private RealEstateAssetItemSortType getSortType(RealEstateDefinition realEstate) {
            if (realEstate instanceof Lot) {
                String cadastreLotEvidenceType = ((Lot) realEstate).getCadastreLotEvidenceType();
                // A lot with evidence type "PKN" and numbering type "1" or "2" takes one of the
                // first two categories; with any other numbering type it falls through to the
                // simplified evidence test. For example "PKN" with "3" and no simplified evidence
                // ends in ALL_REMAINING_LOTS.
                if (cadastreLotEvidenceType != null && cadastreLotEvidenceType.equals("PKN")) {
                    String cadastreLotNumberingType = ((Lot) realEstate).getCadastreLotNumberingType();
                    if (cadastreLotNumberingType != null) {
                        if (cadastreLotNumberingType.equals("1")) {
                            return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_BUILDING_LOTS;
                        } else if (cadastreLotNumberingType.equals("2")) {
                            return RealEstateAssetItemSortType.LOTS_IN_CADASTRE_LAND_LOTS;
                        }
                    }
                }
                if (((Lot) realEstate).getLotSimlifiedEvidence() != null) {
                    return RealEstateAssetItemSortType.LOTS_IN_SIMPLIFIED_EVIDENCE;
                }
                return RealEstateAssetItemSortType.ALL_REMAINING_LOTS;
            } else if (realEstate instanceof Building) {
                // Building types "1" and "2" share one category; any other or null type goes to
                // ALL_OTHER_BUILDINGS.
                if (((Building) realEstate).getCadastreBuildingType() != null) {
                    if (((Building) realEstate).getCadastreBuildingType().equals("1")) {
                        return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER;
                    } else if (((Building) realEstate).getCadastreBuildingType().equals("2")) {
                        return RealEstateAssetItemSortType.BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER;
                    }
                }
                return RealEstateAssetItemSortType.ALL_OTHER_BUILDINGS;
            } else if (realEstate instanceof ConstructionRight) {
                return RealEstateAssetItemSortType.CONSTRUCTION_RIGHTS;
            } else if (realEstate instanceof BuildingUnit) {
                return RealEstateAssetItemSortType.BUILDING_UNITS;
            } else if (realEstate instanceof NonRegistredRealEstate) {
                return RealEstateAssetItemSortType.NON_REGISTERED_REAL_ESTATES;
            } else {
                return RealEstateAssetItemSortType.OTHER;
            }
        }
    }

    /**
     * Returns the building numbers ordered by number. Entries whose numbers compare equal, such as
     * the same number in different city parts, are all kept. A null number sorts before any
     * non-null number, through ObjectUtils.compare.
     */
    private static <C extends HasCadastreBuildingNumber> List<C> getSortedBuildingNumbers(Set<C> buildingNumbers) {
        // The input set is copied, so sorting leaves the caller's set untouched.
        List<C> sorted = new ArrayList<C>(buildingNumbers);
        Collections.sort(sorted, new Comparator<C>() {
            @Override
            public int compare(C b1, C b2) {
                // With exactly one null entry, the null entry sorts first.
                if ((b1 == null) ^ (b2 == null)) {
                    return (b1 == null) ? -1 : 1;
                } else if (b1 == null && b2 == null || (b1.getCadastreBuildingNumber() == null && b2.getCadastreBuildingNumber() == null)) {
                    return 0;
                } else {
                    // ObjectUtils.compare uses String.compareTo, so the order is lexicographic:
                    // "100" sorts before "99".
                    return ObjectUtils.compare(b1.getCadastreBuildingNumber(), b2.getCadastreBuildingNumber());
                }
            }
        });
        return sorted;
    }

    /**
     * Compares strings as BigDecimal values when both parse, and as raw strings through
     * SelfComparator when neither does. A value that parses sorts after one that does not; for
     * example "A1" sorts before "5".
     */
    private static class NumberAsStringComparator implements Comparator<String> {
        private Comparator<String> stringComparator = new SelfComparator<String>();
        private Comparator<BigDecimal> bigDecimalComparator = new SelfComparator<BigDecimal>();
        public NumberAsStringComparator() {
        }
        @Override
        public int compare(final String o1, final String o2) {
            BigDecimal d1 = null;
            BigDecimal d2 = null;
            try {
                // A string that is not a number leaves its BigDecimal null, and that null marks it
                // unparsable in the branches below.
                d1 = new BigDecimal(o1);
            } catch (NumberFormatException nfe) {
            }
            try {
                d2 = new BigDecimal(o2);
            } catch (NumberFormatException nfe) {
            }
            // The parsed values are compared through SelfComparator; with only one side parsed,
            // the parsed side returns 1 and the unparsed side -1, so unparsable values come first.
            if (d1 != null) {
                if (d2 != null) {
                    return bigDecimalComparator.compare(d1, d2);
                } else {
                    return 1;
                }
            } else {
                if (d2 != null) {
                    return -1;
                } else {
                    return stringComparator.compare(o1, o2);
                }
            }
        }
    }
}
