/*
 * Converts a real estate asset item into the RealEstate printout element by filling the one
 * sub-element that matches the item's class: building unit, building, lot, construction right,
 * planned lot or non-registered real estate. The two-argument convert reloads and unproxies the
 * item, then dispatches on its class. The type converters follow 'P' relationships to related lots
 * and buildings, each of which exists either as an asset item or only as a cadastre record. The
 * two forms are matched by real estate ID under a property certificate through
 * PropertyCertificateManager. Lots are grouped into cadastre blocks by territory, and the lists
 * are sorted by the nested comparators so the printed order is repeatable; missing mandatory data
 * raises ValidationException.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Converter from REAI entity to the RealEstate printout element - for CBCOL V3.
 *
 * <p>
 * The printout element's sub-element is evaluated by the type of REAI.</p>
 */
@ModelConverter(sourceClass = RealEstateAssetItem.class, destinationClass = RealEstate.class)
public class ColmanREAIToRealEstateV3Converter extends AbstractConverter implements InterfaceConverter<RealEstateAssetItem, RealEstate> {
    /**
     * Real estate relationship type code for "is within".
     */
    public static final String IS_WITHIN = "P";

    /**
     * Every printout realestate element this converter builds comes from this factory: the top
     * RealEstate, buildings, units, lots, cadastre blocks, building number lists and geometric
     * schemes.
     */
    private final ObjectFactory realEstateObjectFactory = new ObjectFactory();
    /**
     * Factory from the cdt.string package; here it is used only to create the CSCadastreFraction
     * that carries a building unit's coownership share.
     */
    private final cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory stringObjectFactory = new cz.talberia.colman_prnt_default.colman.cdt.string.ObjectFactory();
    /**
     * Used only through initCadastreBlockFromPropertyCertificate, which fills a freshly created
     * cadastre block from a property certificate when lots are grouped by territory for buildings
     * and for non-registered real estate.
     */
    private final ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter corpRealEstatePledgeAgreementConverter = new ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter();
    /**
     * The two lookup helpers use this manager to list the real estates and the asset items
     * registered under a property certificate, which is how an asset item and its cadastre record
     * are paired.
     */
    private final PropertyCertificateManager propertyCertificateManager;

    //<editor-fold defaultstate="collapsed" desc="Constructor-level">
    public ColmanREAIToRealEstateV3Converter() {
        super();

        // The manager is looked up once, when the converter is created, and every conversion this
        // instance performs reuses it.
        this.propertyCertificateManager =  EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);
    }
    //</editor-fold>

    /**
     * {@inheritDoc}
     */
    @Override
    public RealEstate convert(RealEstateAssetItem source) {
        // Starts from an empty element and lets the two-argument convert set the sub-element that
        // matches the source class; if no branch matches, an element with no sub-element is
        // returned.
        RealEstate result = realEstateObjectFactory.createRealEstate();
        convert(source, result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convert(RealEstateAssetItem source, RealEstate result) {
        // The source passes through TemplateConverter.getImplementation before anything reads it,
        // and the value returned replaces the parameter for every later step.
        source = TemplateConverter.getImplementation((BusinessEntityHolder) source);

        // An item that has an id is read again by that id through CrudManager, so its
        // relationships come from the stored entity. An item without an id is converted exactly as
        // it was passed in.
        if (source.getId() != null) {
            source = EJBHelper.getInstance().getEjb(CrudManager.class).find(RealEstateAssetItem.class, source.getId());

            //Proxy initialize
            Hibernate.initialize(source);
            // A lazy proxy is typed as the base class, so the instanceof dispatch below could not
            // see the concrete subclass; initializing and then taking the implementation out of
            // the proxy gives the real object.
            if (source instanceof HibernateProxy) {
                source = (RealEstateAssetItem) ((HibernateProxy) source).getHibernateLazyInitializer().getImplementation();
            }
        }

        // Only the first branch whose class matches runs, so the order of the checks decides the
        // outcome for a class that passes several of them; a source matching none leaves result
        // unchanged.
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

    //<editor-fold defaultstate="collapsed" desc="Building">
    private Building convertBuilding(BuildingREAI source) {
        Building result = realEstateObjectFactory.createBuilding();
        convertBuilding(source, result);
        return result;
    }

    /**
     * Fills a full Building element from a building asset item: its own coded fields, its building
     * numbers without duplicates, and the lots it stands on, grouped into cadastre blocks. It
     * throws when the building type is absent or when no related lot is found, so a converted
     * building always carries at least one block with at least one lot.
     */
    private void convertBuilding(BuildingREAI source, Building result) {
        // The type check comes before any write, so a failing item leaves result untouched; the
        // item's description is handed to the exception.
        if (source.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, source.getDescription());
        }

        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        // Coded values pass through TemplateConverter.getCdmMappedValue with a CBCOL_ key naming
        // the code list, while the building number itself is copied unchanged.
        result.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
        result.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
        result.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));
        result.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));

        // The number container is created only when the item has at least one number, so an item
        // without numbers leaves the element's list absent rather than empty.
        if (!source.getReBuildingNumReai().isEmpty()) {
            if (result.getCadastreBuildingNumbers() == null) {
                result.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }

            // Each number is compared with the entries already in the element by the pair of
            // number and mapped city part, and the labelled continue skips a pair that is already
            // present. For example ('15', part A) arriving twice adds one entry, while ('15', A)
            // and ('15', B) add two.
            s:	for (RealEstateBuildingNumberREAI rebn: getSortedBuildingNumbers(source.getReBuildingNumReai())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                // The city part is mapped before the comparison, so two source codes that map to
                // the same printout value count as the same entry.
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber: result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
                        continue s;
                    }
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);
                result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }

        // New blocks are appended to whatever the element already holds; the container is created
        // only if it is still absent.
        if (result.getCadastreBlocks() == null) {
            result.setCadastreBlocks(realEstateObjectFactory.createBuildingCadastreBlocks());
        }

        // An empty list means that no 'P' relationship of this building led to a lot, and the
        // conversion stops with missingLotsForBuilding.
        List<BuildingCadastreBlock> cadastreBlocks = formBuildingCadastreBlocks(source);
        if (cadastreBlocks.size() == 0) {
            throw new ValidationException("cscollateral/missingLotsForBuilding", false);
        }

        result.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
    }
    /**
     * Same steps as the asset-item variant, but driven by the cadastre Building record: numbers
     * come from getCadastreBuildingNumbers and lots from its RealEstateRelationship list. It is
     * called only for a building unit whose building has no asset item.
     */
    private void convertBuilding(cz.talberia.colman.model.collateralsandassets.realestate.Building source, Building result) {
        if (source.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, source.getDescription());
        }

        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        result.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
        result.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
        result.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));
        result.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));

        // Duplicates are dropped exactly as in the asset-item variant: a number with the same
        // mapped city part is added once.
        if (!source.getCadastreBuildingNumbers().isEmpty()) {
            if (result.getCadastreBuildingNumbers() == null) {
                result.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }

            s:	for (RealEstateBuildingNumber rebn: getSortedBuildingNumbers(source.getCadastreBuildingNumbers())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber: result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
                        continue s;
                    }
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);
                result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }

        if (result.getCadastreBlocks() == null) {
            result.setCadastreBlocks(realEstateObjectFactory.createBuildingCadastreBlocks());
        }

        // Grouping, sorting and the no-lot check are the same as for an asset-item building.
        List<BuildingCadastreBlock> cadastreBlocks = formBuildingCadastreBlocks(source);
        if (cadastreBlocks.size() == 0) {
            throw new ValidationException("cscollateral/missingLotsForBuilding", false);
        }

        result.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
    }
    /**
     * Fills the LotBuilding nested inside a lot with the building's type, usage, city part and
     * numbers. Unlike the full Building variants, it sets no real estate type and forms no
     * cadastre blocks, so converting a lot's building does not lead back into converting lots.
     */
    private void convertBuilding(BuildingREAI source, LotBuilding result) {
        if (source.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, source.getDescription());
        }

        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        result.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
        result.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
        result.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));

        // Building numbers are added with the same rule as for a full building: each pair of
        // number and mapped city part appears once.
        if (!source.getReBuildingNumReai().isEmpty()) {
            if (result.getCadastreBuildingNumbers() == null) {
                result.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }

            s:	for (RealEstateBuildingNumberREAI rebn: getSortedBuildingNumbers(source.getReBuildingNumReai())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber: result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
                        continue s;
                    }
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);
                result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }
    }
    /**
     * Cadastre-record counterpart of the LotBuilding fill, used when a lot points to a building
     * that has no asset item.
     */
    private void convertBuilding(cz.talberia.colman.model.collateralsandassets.realestate.Building source, LotBuilding result) {
        if (source.getCadastreBuildingType() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingTypeMissing", false, source.getDescription());
        }

        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        result.setCadastreBuildingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingType", source.getCadastreBuildingType()));
        result.setCadastreBuildingUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUsage", source.getCadastreBuildingUsage()));
        result.setCadastreCityPart(TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", source.getCadastreCityPart()));

        if (!source.getCadastreBuildingNumbers().isEmpty()) {
            if (result.getCadastreBuildingNumbers() == null) {
                result.setCadastreBuildingNumbers(realEstateObjectFactory.createCadastreBuildingNumbers());
            }

            s:	for (RealEstateBuildingNumber rebn: getSortedBuildingNumbers(source.getCadastreBuildingNumbers())) {
                String cadastreBuildingNumber = rebn.getCadastreBuildingNumber();
                String cadastreCityPart = TemplateConverter.getCdmMappedValue("CBCOL_CadastreCityPart", rebn.getCadastreCityPart());

                for (CadastreBuildingNumber existingBuildingNumber: result.getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                    String existingCadastreBuildingNumber = existingBuildingNumber.getCadastreBuildingNumber();
                    String existingCadastreCityPart = existingBuildingNumber.getCadastreCityPart();

                    if (StringUtils.isEqual(cadastreBuildingNumber, existingCadastreBuildingNumber) && StringUtils.isEqual(cadastreCityPart, existingCadastreCityPart)) {
                        continue s;
                    }
                }

                CadastreBuildingNumber cbn = realEstateObjectFactory.createCadastreBuildingNumber();
                cbn.setCadastreBuildingNumber(cadastreBuildingNumber);
                cbn.setCadastreCityPart(cadastreCityPart);
                result.getCadastreBuildingNumbers().getCadastreBuildingNumber().add(cbn);
            }
        }
    }

    /**
     * Groups the lots a building stands on into one BuildingCadastreBlock per cadastre territory
     * and returns the blocks sorted. Only 'P' relationships from the building count. A target is
     * converted from its asset item when one exists, and only lot targets contribute.
     */
    private List<BuildingCadastreBlock> formBuildingCadastreBlocks(BuildingREAI source) {
        Map<String, BuildingCadastreBlock> areaToBlockMap = new HashMap<String, BuildingCadastreBlock>();

        for (RealEstateRelationshipREAI rel: source.getRealEstateRelFrom()) {
            // 'P' is the same code as IS_WITHIN; relationships of any other type, and those with a
            // null type, are skipped.
            if (!"P".equals(rel.getRealEstateRelationshipType())) continue;

            // getImplementation yields null for a target that is not a RealEstate and otherwise
            // the unproxied record; the asset item is then looked up by the record's real estate
            // ID within its property certificate.
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);

            // A target that has an asset item is converted from that item, but only when the item
            // is a lot; a target without one is converted from the cadastre Lot record itself, so
            // each relationship adds at most one lot.
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                    convertLot(lotSource, lotResult);

                    PropertyCertificate pc = getPropertyCertificate(lotSource);
                    // The grouping key is the certificate's cadastre territory. A lot without a
                    // certificate goes under the null key, which HashMap accepts, so all such lots
                    // share one block.
                    String area = (pc == null ? null : pc.getCadastreTerritory());

                    // The first lot of a territory creates and initializes the block, and later
                    // lots of that territory are only appended. Lots in territories T1, T2, T1
                    // give two blocks: T1 with two lots and T2 with one.
                    if (!areaToBlockMap.containsKey(area)) {
                        BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                        //Initialize cadastre block by property certificate
                        corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                        areaToBlockMap.put(area, cb);
                    }

                    areaToBlockMap.get(area).getLot().add(lotResult);
                }
                //Other related asset items are ignored.
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                //Related real estate without an asset item
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                convertLot(lotSource, lotResult);

                PropertyCertificate pc = getPropertyCertificate(lotSource);
                String area = (pc == null ? null : pc.getCadastreTerritory());

                if (!areaToBlockMap.containsKey(area)) {
                    BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                    //Initialize cadastre block by property certificate
                    corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                    areaToBlockMap.put(area, cb);
                }

                areaToBlockMap.get(area).getLot().add(lotResult);
            }
        }

        // HashMap values come in no defined order, so the blocks are sorted by territory and the
        // lots inside each block by RealEstateDefinitionComparator, making the printed order
        // repeatable.
        List<BuildingCadastreBlock> ret = new ArrayList<BuildingCadastreBlock>(areaToBlockMap.values());

        Collections.sort(ret, new CadastreBlockComparatorByCadastreTerritory());

        for (BuildingCadastreBlock elem: ret) {
            Collections.sort(elem.getLot(), new RealEstateDefinitionComparator());
        }

        return ret;
    }
    /**
     * Same grouping for a building held only as a cadastre record, reading its
     * RealEstateRelationship entries instead of the asset-item relationships.
     */
    private List<BuildingCadastreBlock> formBuildingCadastreBlocks(cz.talberia.colman.model.collateralsandassets.realestate.Building source) {
        Map<String, BuildingCadastreBlock> areaToBlockMap = new HashMap<String, BuildingCadastreBlock>();

        for (RealEstateRelationship rel: source.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType())) continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);

            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                    convertLot(lotSource, lotResult);

                    PropertyCertificate pc = getPropertyCertificate(lotSource);
                    String area = (pc == null ? null : pc.getCadastreTerritory());

                    if (!areaToBlockMap.containsKey(area)) {
                        BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                        //Initialize cadastre block by property certificate
                        corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                        areaToBlockMap.put(area, cb);
                    }

                    areaToBlockMap.get(area).getLot().add(lotResult);
                }
                //Other related asset items are ignored.
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                //Related real estate without an asset item
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                BuildingLot lotResult = realEstateObjectFactory.createBuildingLot();
                convertLot(lotSource, lotResult);

                PropertyCertificate pc = getPropertyCertificate(lotSource);
                String area = (pc == null ? null : pc.getCadastreTerritory());

                if (!areaToBlockMap.containsKey(area)) {
                    BuildingCadastreBlock cb = realEstateObjectFactory.createBuildingCadastreBlock();
                    //Initialize cadastre block by property certificate
                    corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                    areaToBlockMap.put(area, cb);
                }

                areaToBlockMap.get(area).getLot().add(lotResult);
            }
        }

        // Blocks and the lots inside them are sorted the same way as for an asset-item building.
        List<BuildingCadastreBlock> ret = new ArrayList<BuildingCadastreBlock>(areaToBlockMap.values());

        Collections.sort(ret, new CadastreBlockComparatorByCadastreTerritory());

        for (BuildingCadastreBlock elem: ret) {
            Collections.sort(elem.getLot(), new RealEstateDefinitionComparator());
        }

        return ret;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BuildingUnit">
    private BuildingUnit convertBuildingUnit(BuildingUnitREAI source) {
        BuildingUnit result = realEstateObjectFactory.createBuildingUnit();

        // A building unit needs its unit number; without one, the conversion stops with
        // cadastreBuildingUnitNumberMissing before any relationship is read.
        if (source.getCadastreBuildingUnitNumber() == null) {
            throw new ValidationException("cscollateral/cadastreBuildingUnitNumberMissing", false, source.getDescription());
        }

        //Real estate relationship parse
        BuildingREAI buildingOfBuildingUnit = null;
        // The variables ending in 2 hold cadastre records for related real estate, parallel to the
        // asset-item variables. For an asset-item building both are set, the second through the
        // record lookup, because the scan below reads relationships from the record.
        cz.talberia.colman.model.collateralsandassets.realestate.Building buildingOfBuildingUnit2 = null;
        Set<LotREAI> lotsOfBuildingUnit = new HashSet<LotREAI>();
        // allLotsOfBuildingUnit gathers every related lot regardless of relationship type, and it
        // is the set that is printed; lotsOfBuildingUnit keeps only those passing the 'P' or unit
        // type '3' test.
        Set<LotREAI> allLotsOfBuildingUnit = new HashSet<LotREAI>();
        Set<cz.talberia.colman.model.collateralsandassets.realestate.Lot> lotsOfBuildingUnit2 = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.Lot>();
        Set<cz.talberia.colman.model.collateralsandassets.realestate.Lot> allLotsOfBuildingUnit2 = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.Lot>();
        // These values come from the second scan over relationships that point at the unit's
        // building, and they decide which of three shapes the unit element takes.
        Set<LotREAI> lotsPartOfBuilding = new HashSet<LotREAI>();
        ConstructionRightREAI constructionRightPartOfBuilding = null;
        Set<cz.talberia.colman.model.collateralsandassets.realestate.Lot> lotsPartOfBuilding2 = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.Lot>();
        cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight constructionRightPartOfBuilding2 = null;

        // First scan: relationships from the unit to buildings and lots. When a target has an
        // asset item, that item is used instead of the cadastre record.
        for (RealEstateRelationshipREAI rel: source.getRealEstateRelFrom()) {
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);

            // Related REAI object
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof BuildingREAI) {
                    // Process properly only part of type relationship between buildingUnit and building
                    if (!"P".equals(rel.getRealEstateRelationshipType())) continue;
                    // Only a 'P' relationship makes a building the unit's building; if several
                    // qualify, the last one read is kept.
                    buildingOfBuildingUnit = (BuildingREAI) realEstateAssetItemTo;
                    // The building's cadastre record is needed for the second scan. It stays null
                    // when the item has no real estate ID or no certificate, or when no record
                    // matches, and in that case the second scan is skipped.
                    buildingOfBuildingUnit2 = (cz.talberia.colman.model.collateralsandassets.realestate.Building) getRealEstateFromREAI(buildingOfBuildingUnit);

                } else if (realEstateAssetItemTo instanceof LotREAI) {
                    // Every related lot is kept for printing before the type test, so a lot linked
                    // by a non-'P' relationship still appears among the unit's lots.
                    allLotsOfBuildingUnit.add((LotREAI) realEstateAssetItemTo);
                    // Process properly only part of type relationship between buildingUnit and lot (except building unit type 3)
                    if (!"P".equals(rel.getRealEstateRelationshipType()) &&
                        !"3".equals(source.getCadastreBuildingUnitType())) continue;

                    lotsOfBuildingUnit.add((LotREAI) realEstateAssetItemTo);
                }
                // Related RealEstate object
            } else {
                if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
                    // Process properly only part of type relationship between buildingUnit and building
                    if (!"P".equals(rel.getRealEstateRelationshipType())) continue;
                    // A building that has no asset item is taken directly from the record, with
                    // the same last-one-wins rule.
                    buildingOfBuildingUnit2 = (cz.talberia.colman.model.collateralsandassets.realestate.Building) realEstateTo;
                } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                    allLotsOfBuildingUnit2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo);
                    // Process properly only part of type relationship between buildingUnit and lot (except building unit type 3)
                    if (!"P".equals(rel.getRealEstateRelationshipType()) &&
                        !"3".equals(source.getCadastreBuildingUnitType())) continue;

                    lotsOfBuildingUnit2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo);
                }
            }
        }

        // Second scan, run only when the building is known as a cadastre record. Relationships
        // pointing at the building whose type is 'P' and whose partOf flag is true name the lots
        // and the construction right on their other side; a null partOf counts as false.
        if (buildingOfBuildingUnit2 != null) {
            //Real estate relationship parse
            for (RealEstateRelationship rel: buildingOfBuildingUnit2.getRealEstateRelTo()) {
                if (!"P".equals(rel.getRealEstateRelationshipType()) ||
                    rel.getPartOf() == null ||
                    !rel.getPartOf())
                continue;

                cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate2From = getImplementation(rel.getRealEstateFrom(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
                RealEstateAssetItem realEstateAssetItem2From = getREAIFromRealEstate(realEstate2From);

                // Related REAI object
                if (realEstateAssetItem2From != null) {
                    if (realEstateAssetItem2From instanceof ConstructionRightREAI) {
                        // With several construction rights, the last one read is kept.
                        constructionRightPartOfBuilding = (ConstructionRightREAI) realEstateAssetItem2From;
                    } else if (realEstateAssetItem2From instanceof LotREAI) {
                        lotsPartOfBuilding.add((LotREAI) realEstateAssetItem2From);
                    }
                    // Related RealEstate object
                } else {
                    if (realEstate2From instanceof cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight) {
                        constructionRightPartOfBuilding2 = (cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight) realEstate2From;
                    } else if (realEstate2From instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                        lotsPartOfBuilding2.add((cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstate2From);
                    }
                }
            }
        }

        // Three shapes: if part-of lots exist, only lots are printed; otherwise, if there is a
        // construction right, the right plus the lots; otherwise the building, which is then
        // mandatory. In every shape all related lots are added, asset-item lots first and
        // cadastre-record lots after, before the final sort.
        if (lotsPartOfBuilding.size() > 0 || lotsPartOfBuilding2.size() > 0) {

            // Add all lots related to the building unit.
            for (LotREAI lot: allLotsOfBuildingUnit) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                // Asset-item lots get the unit passed along, so that when such a lot has several
                // cadastre-record buildings, one containing this unit can be chosen;
                // cadastre-record lots go through convertLot without that preference.
                convertLotWithBuildingUnit(lot, lotResult, source);

                // The lots container is created on first use, so a unit with no related lots keeps
                // getLots() null and skips the lot-with-building step below.
                if (result.getLots() == null) {
                    result.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                result.getLots().getLot().add(lotResult);
            }
            for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot: allLotsOfBuildingUnit2) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                convertLot(lot, lotResult);

                if (result.getLots() == null) {
                    result.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                result.getLots().getLot().add(lotResult);
            }
        } else if (constructionRightPartOfBuilding != null || constructionRightPartOfBuilding2 != null) {
            // Process construction right
            if (constructionRightPartOfBuilding != null) {
                // When both kinds were found, the asset-item right is used instead of the
                // cadastre-record right.
                BuildingUnitConstructionRight rightResult = realEstateObjectFactory.createBuildingUnitConstructionRight();
                // The full construction-right conversion runs here, so a right with no 'P' lot
                // makes the unit conversion fail with lotForConstructionRightMissing.
                convertConstructionRight(constructionRightPartOfBuilding, rightResult);
                result.setConstructionRight(rightResult);
            } else {
                BuildingUnitConstructionRight rightResult = realEstateObjectFactory.createBuildingUnitConstructionRight();
                convertConstructionRight(constructionRightPartOfBuilding2, rightResult);
                result.setConstructionRight(rightResult);
            }

            // Add all lots related to the building unit.
            for (LotREAI lot: allLotsOfBuildingUnit) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                convertLotWithBuildingUnit(lot, lotResult, source);

                if (result.getLots() == null) {
                    result.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                result.getLots().getLot().add(lotResult);
            }
            for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot: allLotsOfBuildingUnit2) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                convertLot(lot, lotResult);

                if (result.getLots() == null) {
                    result.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                result.getLots().getLot().add(lotResult);
            }
        } else {
            // BuildingUnit has to be related to building
            BuildingUnitBuilding buildingResult = realEstateObjectFactory.createBuildingUnitBuilding();
            // The asset-item building is used first. Without a building of either kind the unit
            // cannot be printed and cadastreBuildingUnitBuildingMissing is thrown; the building
            // conversion itself throws when the building has no lots.
            if (buildingOfBuildingUnit != null) {
                convertBuilding(buildingOfBuildingUnit, buildingResult);
            } else if (buildingOfBuildingUnit2 != null) {
                convertBuilding(buildingOfBuildingUnit2, buildingResult);
            } else {
                throw new ValidationException("cscollateral/cadastreBuildingUnitBuildingMissing", false, source.getDescription());
            }
            result.setBuilding(buildingResult);

            // Add all lots related to the building unit.
            for (LotREAI lot: allLotsOfBuildingUnit) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                convertLotWithBuildingUnit(lot, lotResult, source);

                if (result.getLots() == null) {
                    result.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                result.getLots().getLot().add(lotResult);
            }
            for (cz.talberia.colman.model.collateralsandassets.realestate.Lot lot: allLotsOfBuildingUnit2) {
                BuildingUnitLot lotResult = realEstateObjectFactory.createBuildingUnitLot();
                convertLot(lot, lotResult);

                if (result.getLots() == null) {
                    result.setLots(realEstateObjectFactory.createBuildingUnitLots());
                }
                result.getLots().getLot().add(lotResult);
            }
        }

        // Pick the lot carrying a building, preferring the one matching the first lot that is part of the building.
        if (result.getLots() != null) {
            // The reference numbers come from one lot that is part of the unit's building, taking
            // asset-item lots before cadastre-record ones. Both sets are HashSets, so with several
            // such lots the code does not fix which one is used.
            String lotNumberMain = null;
            String lotNumberAdditional = null;

            if (lotsPartOfBuilding.size() > 0 || lotsPartOfBuilding2.size() > 0) {
                if (lotsPartOfBuilding.size() > 0) {
                    LotREAI firstLotREAI = lotsPartOfBuilding.iterator().next();
                    lotNumberMain           = firstLotREAI.getCadastreLotNumberMain();
                    lotNumberAdditional     = firstLotREAI.getCadastreLotNumberAdditional();
                } else if (lotsPartOfBuilding2.size() > 0) {
                    cz.talberia.colman.model.collateralsandassets.realestate.Lot firstLot = lotsPartOfBuilding2.iterator().next();
                    lotNumberMain           = firstLot.getCadastreLotNumberMain();
                    lotNumberAdditional     = firstLot.getCadastreLotNumberAdditional();
                }
            }
            // Sorting first makes the fallback deterministic: the loop keeps the latest lot that
            // has a building and stops early only on a match.
            Collections.sort(result.getLots().getLot(), new RealEstateDefinitionComparator());
            BuildingUnitLot lotWithBuilding = null;
            // With no reference numbers, the first sorted lot that has a building is taken. With
            // reference 120 and additional 3, sorted lots 118, 120/3 and 125, all carrying
            // buildings, stop at 120/3; if none matched, the last one, 125, would remain.
            for (BuildingUnitLot lot: result.getLots().getLot()) {
                if (lot.getLotBuilding() == null) continue;
                lotWithBuilding = lot;
                if (lotNumberMain == null || (StringUtils.isEqual(lotNumberMain, lot.getCadastreLotNumberMain()) && StringUtils.isEqual(lotNumberAdditional, lot.getCadastreLotNumberAdditional()))) break;
            }
            // Lots without a building are never chosen; if no lot has one, lotWithBuilding stays
            // unset.
            if (lotWithBuilding != null) result.setLotWithBuilding(lotWithBuilding);
        }

        // The unit's own fields are written after all the relationship-based parts. Type and usage
        // go through their CBCOL code lists; the numbers are copied as they are.
        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        result.setCadastreBuildingUnitNumber(source.getCadastreBuildingUnitNumber());
        result.setCadastreBuildingUnitType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUnitType", source.getCadastreBuildingUnitType()));
        result.setCadastreBuildingUnitUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreBuildingUnitUsage", source.getCadastreBuildingUnitUsage()));

        // The share string becomes a two-element array read as numerator and denominator, and each
        // is written as its decimal string into a CSCadastreFraction.
        BigInteger[] fractionFrom = PledgerRuleFunctions.convertStringToFractionNoReduce(source.getCoownershipShare());
        CSCadastreFraction fractionTo = stringObjectFactory.createCSCadastreFraction();
        fractionTo.setNumerator(fractionFrom[0].toString());
        fractionTo.setDenominator(fractionFrom[1].toString());
        result.setCoownershipShare(fractionTo);

        result.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));

        return result;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Construction Right">
    private ConstructionRight convertConstructionRight(ConstructionRightREAI source) {
        ConstructionRight result = realEstateObjectFactory.createConstructionRight();
        convertConstructionRight(source, result);
        return result;
    }
    /**
     * Lists the lots a construction right relates to by 'P' relationships, as ConstructionRightLot
     * entries sorted by RealEstateDefinitionComparator. A right without such a lot throws
     * lotForConstructionRightMissing, so a converted right always carries at least one lot.
     */
    private void convertConstructionRight(ConstructionRightREAI source, ConstructionRight result) {
        // The container exists before the loop, so lots can be appended directly and the size
        // check below can read it.
        if (result.getLots() == null) {
            result.setLots(realEstateObjectFactory.createConstructionRightLots());
        }

        for (RealEstateRelationshipREAI rel: source.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType())) continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);

            // A target that has an asset item contributes only if that item is a lot; a lot record
            // without an asset item is converted from the record.
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                    convertLot(lotSource, lotResult);

                    result.getLots().getLot().add(lotResult);
                }
                //Other related asset items are ignored.
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                //Related real estate without an asset item
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                convertLot(lotSource, lotResult);

                result.getLots().getLot().add(lotResult);
            }
        }

        if (result.getLots().getLot().size() == 0) {
            throw new ValidationException("cscollateral/lotForConstructionRightMissing", false, source.getDescription());
        }

        Collections.sort(result.getLots().getLot(), new RealEstateDefinitionComparator());

        // The real estate type is copied from the source as it is, with no CBCOL mapping step.
        result.setRealEstateType(source.getRealEstateType());
    }
    /**
     * Cadastre-record variant, reached only from a building unit whose construction right has no
     * asset item. Its relationship filter, lot requirement and ordering are the same as in the
     * asset-item version.
     */
    private void convertConstructionRight(cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight source, ConstructionRight result) {
        if (result.getLots() == null) {
            result.setLots(realEstateObjectFactory.createConstructionRightLots());
        }

        for (RealEstateRelationship rel: source.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType())) continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);

            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof LotREAI) {
                    LotREAI lotSource = (LotREAI) realEstateAssetItemTo;
                    ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                    convertLot(lotSource, lotResult);

                    result.getLots().getLot().add(lotResult);
                }
                //Other related asset items are ignored.
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                //Related real estate without an asset item
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lotSource = (cz.talberia.colman.model.collateralsandassets.realestate.Lot) realEstateTo;
                ConstructionRightLot lotResult = realEstateObjectFactory.createConstructionRightLot();
                convertLot(lotSource, lotResult);

                result.getLots().getLot().add(lotResult);
            }
        }

        if (result.getLots().getLot().size() == 0) {
            throw new ValidationException("cscollateral/lotForConstructionRightMissing", false, source.getDescription());
        }

        Collections.sort(result.getLots().getLot(), new RealEstateDefinitionComparator());

        result.setRealEstateType(source.getRealEstateType());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Lot">
    private Lot convertLot(LotREAI source) {
        // Top-level lots have no containing building unit, so no building is preferred when the
        // lot points to several.
        return convertLotWithBuildingUnit(source, null);
    }
    /**
     * Creates a new Lot and fills it. containerBuildingUnit may be null, which turns off the
     * unit-based building preference.
     */
    private Lot convertLotWithBuildingUnit(LotREAI source, BuildingUnitREAI containerBuildingUnit) {
        Lot result = realEstateObjectFactory.createLot();
        convertLotWithBuildingUnit(source, result, containerBuildingUnit);
        return result;
    }
    /**
     * Fills any Lot subtype passed in, such as BuildingLot, ConstructionRightLot or
     * NonExistentRELot, from an asset item with no containing unit.
     */
    private void convertLot(LotREAI source, Lot result) {
        convertLotWithBuildingUnit(source, result, null);
    }
    /**
     * Fills a lot element from a lot asset item: area, the required evidence type and main number,
     * mapped codes, optional simplified evidence, and the building the lot carries. A non-null
     * containerBuildingUnit decides between several cadastre-record buildings, letting one that
     * contains the unit replace a building already set.
     */
    private void convertLotWithBuildingUnit(LotREAI source, Lot result, BuildingUnitREAI containerBuildingUnit) {

        // The area string is parsed as a float; a null or unparsable value prints as 0. So '512.5'
        // gives 512.5, while '' or 'n/a' give 0.
        try {
            if (source.getCadastreLotArea() != null) {
                result.setCadastreLotArea(Float.parseFloat(source.getCadastreLotArea()));
            } else {
                result.setCadastreLotArea(0F);
            }
        } catch (NumberFormatException nfe) {
            result.setCadastreLotArea(0F);
        }
        // Both checks run after the area has been written, so a failing lot's result already holds
        // its area when the exception leaves.
        if (source.getCadastreLotEvidenceType() == null) {
            throw new ValidationException("cscollateral/cadastreLotEvidenceTypeMissing", false, source.getDescription());
        }
        if (source.getCadastreLotNumberMain() == null) {
            throw new ValidationException("cscollateral/cadastreLotNumberMainMissing", false, source.getDescription());
        }
        result.setCadastreLotCategory(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotCategory", source.getCadastreLotCategory()));
        result.setCadastreLotEvidenceType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotEvidenceType", source.getCadastreLotEvidenceType()));
        result.setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
        result.setCadastreLotNumberingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotNumberingType", source.getCadastreLotNumberingType()));
        result.setCadastreLotNumberMain(source.getCadastreLotNumberMain());
        result.setCadastreLotUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotUsage", source.getCadastreLotUsage()));

        // The simplified-evidence block is created only when the source has one; the comparator
        // later ranks such lots by its origin code.
        if (source.getLotSimEvidenceReai() != null) {
            LotSimlifiedEvidence lse = realEstateObjectFactory.createLotSimlifiedEvidence();
            lse.setCadastreLotOrigin(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotOrigin", source.getLotSimEvidenceReai().getCadastreLotOrigin()));
            lse.setLotPart(source.getLotSimEvidenceReai().getLotPart());
            lse.setOriginalCadastreTerritory(source.getLotSimEvidenceReai().getOriginalCadastreTerritory());
            result.setLotSimlifiedEvidence(lse);
        }

        // Each 'P' relationship to a building sets the lot's building, so a later one can replace
        // an earlier one, under the rules of the two branches below.
        for (RealEstateRelationshipREAI rel: source.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType())) continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);

            if (realEstateAssetItemTo != null) {
                // A building with an asset item always replaces any building set before, whatever
                // containerBuildingUnit is.
                if (realEstateAssetItemTo instanceof BuildingREAI) {
                    BuildingREAI buildingSource = (BuildingREAI) realEstateAssetItemTo;

                    LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                    convertBuilding(buildingSource, buildingResult);
                    result.setLotBuilding(buildingResult);
                }
            } else {
                if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building) {
                    cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource = (cz.talberia.colman.model.collateralsandassets.realestate.Building) realEstateTo;

                    // A cadastre-record building is taken if the lot has none yet. If one is
                    // already set, it is replaced only inside a building unit conversion, and only
                    // by a building containing that unit. For buildings B1 then B2 where only B2
                    // holds the unit, B2 replaces B1; outside a unit, B1 stays.
                    if (result.getLotBuilding() != null) {
                        if (containerBuildingUnit == null || !isContainsBuildingUnit(buildingSource, containerBuildingUnit)) {
                            continue;
                        }
                    }
                    LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                    convertBuilding(buildingSource, buildingResult);
                    result.setLotBuilding(buildingResult);
                }
            }
        }

        result.setRealEstateType(source.getRealEstateType());
    }
    /**
     * Reports whether the cadastre building has a 'P' relationship to a real estate whose asset
     * item equals the given unit; relationships to records without an asset item never match.
     */
    private boolean isContainsBuildingUnit(cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource, BuildingUnitREAI containerBuildingUnit) {
        for (RealEstateRelationship rel: buildingSource.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType()))
                continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            RealEstateAssetItem realEstateAssetItemTo = getREAIFromRealEstate(realEstateTo);
            if (realEstateAssetItemTo != null && realEstateAssetItemTo instanceof BuildingUnitREAI) {
                BuildingUnitREAI buildingUnitTo = (BuildingUnitREAI)realEstateAssetItemTo;
                // The match relies on equals of BuildingUnitREAI, so the outcome follows that
                // class's definition of equality.
                if (buildingUnitTo.equals(containerBuildingUnit)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cadastre-record counterpart for lots without an asset item. It uses the same area parsing
     * and required fields, reads simplified evidence from getLotSimplifiedEvidence, and sets the
     * building from each 'P' relationship to a building, the last one winning, with no unit
     * preference.
     */
    private void convertLot(cz.talberia.colman.model.collateralsandassets.realestate.Lot source, Lot result) {

        try {
            if (source.getCadastreLotArea() != null) {
                result.setCadastreLotArea(Float.parseFloat(source.getCadastreLotArea()));
            } else {
                result.setCadastreLotArea(0F);
            }
        } catch (NumberFormatException nfe) {
            result.setCadastreLotArea(0F);
        }
        if (source.getCadastreLotEvidenceType() == null) {
            throw new ValidationException("cscollateral/cadastreLotEvidenceTypeMissing", false, source.getDescription());
        }
        if (source.getCadastreLotNumberMain() == null) {
            throw new ValidationException("cscollateral/cadastreLotNumberMainMissing", false, source.getDescription());
        }
        result.setCadastreLotCategory(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotCategory", source.getCadastreLotCategory()));
        result.setCadastreLotEvidenceType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotEvidenceType", source.getCadastreLotEvidenceType()));
        result.setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
        result.setCadastreLotNumberingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotNumberingType", source.getCadastreLotNumberingType()));
        result.setCadastreLotNumberMain(source.getCadastreLotNumberMain());
        result.setCadastreLotUsage(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotUsage", source.getCadastreLotUsage()));

        if (source.getLotSimplifiedEvidence() != null) {
            LotSimlifiedEvidence lse = realEstateObjectFactory.createLotSimlifiedEvidence();
            lse.setCadastreLotOrigin(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotOrigin", source.getLotSimplifiedEvidence().getCadastreLotOrigin()));
            lse.setLotPart(source.getLotSimplifiedEvidence().getLotPart());
            lse.setOriginalCadastreTerritory(source.getLotSimplifiedEvidence().getOriginalCadastreTerritory());
            result.setLotSimlifiedEvidence(lse);
        }

        for (RealEstateRelationship rel: source.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType()))
                continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstateTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);
            // The asset item is unproxied through getImplementation, so the BuildingREAI check
            // sees the real class.
            RealEstateAssetItem realEstateAssetItemTo = getImplementation(getREAIFromRealEstate(realEstateTo), RealEstateAssetItem.class);
            if (realEstateAssetItemTo != null) {
                if (realEstateAssetItemTo instanceof BuildingREAI && "P".equals(rel.getRealEstateRelationshipType())) {
                    BuildingREAI buildingSource = (BuildingREAI) realEstateAssetItemTo;
                    LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                    convertBuilding(buildingSource, buildingResult);
                    result.setLotBuilding(buildingResult);
                }
                //Other part of Lot relationship is ignored.
            } else if (realEstateTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Building &&
                       "P".equals(rel.getRealEstateRelationshipType())) {
                cz.talberia.colman.model.collateralsandassets.realestate.Building buildingSource = (cz.talberia.colman.model.collateralsandassets.realestate.Building) realEstateTo;
                LotBuilding buildingResult = realEstateObjectFactory.createLotBuilding();
                convertBuilding(buildingSource, buildingResult);
                result.setLotBuilding(buildingResult);
            }
        }

        result.setRealEstateType(source.getRealEstateType());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Planned Lot">
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.PlannedLot convertPlannedLot(PlannedLot source) {
        cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.PlannedLot result = realEstateObjectFactory.createPlannedLot();

        // Main number, category and numbering type are all required, and they are checked before
        // any field is written, so a failing planned lot leaves result untouched.
        if (source.getPlannedLotNumberMain() == null) {
            throw new ValidationException("cscollateral/plannedLotNumberMainMissing", false, source.getDescription());
        }
        if (source.getPlannedLotCategory() == null) {
            throw new ValidationException("cscollateral/plannedLotCategoryMissing", false, source.getDescription());
        }
        if (source.getPlannedLotNumberingType() == null) {
            throw new ValidationException("cscollateral/plannedLotNumberingTypeMissing", false, source.getDescription());
        }
        try {
            // The area is optional: null leaves the element's area unset instead of 0, unlike
            // registered lots, where an absent area prints as 0.
            BigDecimal plannedLotArea = source.getPlannedLotArea();
            if (plannedLotArea != null){
                result.setPlannedLotArea(plannedLotArea.floatValue());
            }
        } catch (NumberFormatException nfe) {
            result.setPlannedLotArea(0F);
        }
        result.setPlannedLotCategory(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotCategory", source.getPlannedLotCategory()));
        // The additional number is optional and printed through toString; the main number, checked
        // above, is always printed the same way.
        if (source.getPlannedLotNumberAdditional() != null) {
            result.setPlannedLotNumberAdditional(source.getPlannedLotNumberAdditional().toString());
        }
        result.setPlannedLotNumberingType(TemplateConverter.getCdmMappedValue("CBCOL_CadastreLotNumberingType", source.getPlannedLotNumberingType()));
        result.setPlannedLotNumberMain(source.getPlannedLotNumberMain().toString());


        // The geometric scheme is created if absent, and it always receives the scheme ID and the
        // origin date converted by ConverterUtil.toXMLGregorianCalendar.
        if (result.getRealEstateGeometricScheme() == null){
        result.setRealEstateGeometricScheme(realEstateObjectFactory.createRealEstateGeometricScheme());
        }

        RealEstateGeometricScheme resultGeomScheme = result.getRealEstateGeometricScheme();

        resultGeomScheme.setGeometricSchemeID(source.getGeometricSchemeID());

        Date date = source.getGeometricSchemeOriginDate();
        resultGeomScheme.setGeometricSchemeOriginDate(ConverterUtil.toXMLGregorianCalendar(date));

        result.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));

        return result;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Non-registered real estate">
    private NonRegistredRealEstate convertNonRegisteredRealEstate(NonRegisteredREAI source) {
            NonRegistredRealEstate result = realEstateObjectFactory.createNonRegistredRealEstate();

            // A description is required; without one, the conversion stops with
            // realEstateDescriptionMissing before the blocks are formed.
            if (source.getRealEstateDescription() == null){
                throw new ValidationException("cscollateral/realEstateDescriptionMissing", false, source.getDescription());
            }

            List<NRRECadastreBlock> cadastreBlocks = formNonRegCadastreBlocks(source);
            // Blocks are attached only when at least one lot was found, so a non-registered real
            // estate without 'P' lots prints with no block container and raises no error.
            if(cadastreBlocks != null && cadastreBlocks.size() > 0){

                if (result.getCadastreBlocks() == null) {
                    result.setCadastreBlocks(realEstateObjectFactory.createNRRECadastreBlocks());
                }
                result.getCadastreBlocks().getCadastreBlock().addAll(cadastreBlocks);
            }

            result.setRealEstateDescription(source.getRealEstateDescription());
            result.setRealEstateType(TemplateConverter.getCdmMappedValue("CBCOL_RealEstateType", source.getRealEstateType()));

            return result;
    }

    /**
     * Like the building grouping, but only "P"-related lot records count. Each is converted from
     * its asset item, or from the lot record itself when it has none.
     */
    private List<NRRECadastreBlock> formNonRegCadastreBlocks(NonRegisteredREAI source) {

        // Keyed by cadastre territory as for buildings; the null key collects lots without a
        // certificate.
        Map<String, NRRECadastreBlock> areaToBlockMap = new HashMap<String, NRRECadastreBlock>();

        for (RealEstateRelationshipREAI rel: source.getRealEstateRelFrom()) {
            if (!"P".equals(rel.getRealEstateRelationshipType())) continue;

            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate reTo = getImplementation(rel.getRealEstateTo(), cz.talberia.colman.model.collateralsandassets.realestate.RealEstate.class);

            // Only lot targets count. The lookup result is cast to LotREAI, which requires the
            // asset item of a lot record to be a lot.
            if (reTo instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                LotREAI lotSource = (LotREAI) getREAIFromRealEstate((cz.talberia.colman.model.collateralsandassets.realestate.Lot)reTo);
                NonExistentRELot lotResult = realEstateObjectFactory.createNonExistentRELot();
                PropertyCertificate pc;
                // The certificate used for grouping comes from the same side that was converted:
                // the asset item's own certificate, or else the record's, with the record falling
                // back to the first related source record that has one.
                if (lotSource != null) {
                    convertLot(lotSource, lotResult);
                    pc = getPropertyCertificate(lotSource);
                } else {
                    convertLot((cz.talberia.colman.model.collateralsandassets.realestate.Lot) reTo, lotResult);
                    pc = getPropertyCertificate(reTo);
                }
                String area = (pc == null ? null : pc.getCadastreTerritory());

                if (!areaToBlockMap.containsKey(area)) {
                    NRRECadastreBlock cb = realEstateObjectFactory.createNRRECadastreBlock();
                    corpRealEstatePledgeAgreementConverter.initCadastreBlockFromPropertyCertificate(cb, pc);
                    areaToBlockMap.put(area, cb);
                }

                areaToBlockMap.get(area).getLot().add(lotResult);
            }
        }

        // Sorted like building blocks: blocks by territory, and the lots inside each block by
        // RealEstateDefinitionComparator.
        List<NRRECadastreBlock> cadastreBlocks = new ArrayList<NRRECadastreBlock>(areaToBlockMap.values());
        Collections.sort(cadastreBlocks, new CadastreBlockComparatorByCadastreTerritory());

        for (NRRECadastreBlock elem: cadastreBlocks) {
            Collections.sort(elem.getLot(), new RealEstateDefinitionComparator());
        }

        return cadastreBlocks;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Helper methods">
    private <T extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate, S extends RealEstateAssetItem> T getRealEstateFromREAI(S realEstateAssetItem) {
        // Finds an asset item's cadastre record. Both the item's real estate ID and its
        // certificate are required; among the records listed for that certificate, the first with
        // an equal ID is returned, otherwise null. The return type follows the caller's target
        // type through an unchecked cast.
        T realEstate = null;
        String reid = realEstateAssetItem.getRealEstateID();
        PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
        if(reid != null && pc != null){
            for(cz.talberia.colman.model.collateralsandassets.realestate.RealEstate re: propertyCertificateManager.getRealEstates(pc.getId())){
                if(reid.equals(re.getRealEstateID())){
                    realEstate = (T)re;
                    break;
                }
            }
        }
        return realEstate;
    }

    /**
     * Reverse lookup: the asset items registered under the record's certificate are searched for
     * the first one with the same real estate ID. A record without ID or certificate gives null,
     * which callers treat as "convert from the record itself".
     */
    private <T extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate, S extends RealEstateAssetItem> S getREAIFromRealEstate(T realEstate) {
        String id = realEstate.getRealEstateID();
        PropertyCertificate pc = realEstate.getPropertyCertificate();
        if(id != null && pc != null){
            for(RealEstateAssetItem rEAI: propertyCertificateManager.getRealEstateAssetItems(pc)){
                if(id.equals(rEAI.getRealEstateID())){
                    return (S)rEAI;
                }
            }
        }
        return null;
    }

    /**
     * Also works as a type filter. Null stays null; an object whose real class, as reported by
     * Hibernate.getClass, which sees through proxies, is not a clazz gives null; a matching proxy
     * is replaced by its loaded implementation.
     */
    private <T> T getImplementation(T object, Class<T> clazz) {
        if (object == null) {
            return null;
        } else if (clazz.isAssignableFrom(Hibernate.getClass(object))) {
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
     * Supplies the certificate whose cadastre territory groups a lot asset item into a block; the
     * item's own certificate is returned first.
     */
    private PropertyCertificate getPropertyCertificate(RealEstateAssetItem realEstateAssetItem) {
        PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
        if (pc != null) return pc;

        cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate = getRealEstateFromREAI(realEstateAssetItem);
        if (realEstate == null) return null;
        for (RealEstateRelationshipREAI rel: realEstate.getRealEstateReaiRelTo()) {
            RealEstateAssetItem item = rel.getRealEstateFrom();
            if (item != null) {
                pc = item.getPropertyCertificate();
                if (pc != null) return pc;
            }
        }
        return null;
    }
    /**
     * A record uses its own certificate when it has one. Otherwise the relationships pointing at
     * it are scanned in order, and the first source record with a certificate supplies it: a lot
     * without one under a building holding certificate C yields C. With none found, null comes
     * back and the lot lands in the null-territory block.
     */
    private PropertyCertificate getPropertyCertificate(cz.talberia.colman.model.collateralsandassets.realestate.RealEstate realEstate) {
        PropertyCertificate pc = realEstate.getPropertyCertificate();
        if (pc != null) return pc;

        for (RealEstateRelationship rel: realEstate.getRealEstateRelTo()) {
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstate item = rel.getRealEstateFrom();
            if (item != null) {
                pc = item.getPropertyCertificate();
                if (pc != null) return pc;
            }
        }
        return null;
    }

    /**
     * Orders cadastre blocks of either kind, building or non-registered, by their cadastre
     * territory string. Both the blocks and the territory values go through NullAwareComparator,
     * so the null-territory block of lots without a certificate can be sorted with the rest.
     */
    private static class CadastreBlockComparatorByCadastreTerritory extends NullAwareComparator<RealEstateCadastreBlockP> {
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
     * Orders printout real estate definitions first by the category rank from getSortType, then by
     * keys specific to that category, comparing numbers through NumberAsStringComparator.
     * Collections.sort is stable, so definitions whose keys are all equal keep the order in which
     * they were added.
     */
    private static class RealEstateDefinitionComparator implements Comparator<RealEstateDefinition> {
        /**
         * Lot, building and unit numbers are compared as BigDecimal values when both strings
         * parse, with non-numeric strings handled as NumberAsStringComparator describes.
         */
        private Comparator<String> numberComparator = new NullAwareComparator<String>(new NumberAsStringComparator());
        private Comparator<Integer> integerComparator = new SelfComparator<Integer>();

        public RealEstateDefinitionComparator() {

        }

        @Override
        public int compare(RealEstateDefinition o1, RealEstateDefinition o2) {
            RealEstateAssetItemSortType type1 = getSortType(o1);
            RealEstateAssetItemSortType type2 = getSortType(o2);

            // Categories rank in enum declaration order. A 'PKN' lot numbered '1' precedes any
            // 'PKN' lot numbered '2', and every building sorts before lots that fall outside the
            // cadastre and simplified-evidence categories.
            if (type1.ordinal() < type2.ordinal()) {
                return -1;
            }
            if (type1.ordinal() > type2.ordinal()) {
                return 1;
            }

            int c;

            // Within one category the keys are compared in turn and the first difference decides;
            // if all are equal, the case breaks out and 0 is returned.
            switch (type1) {
                case LOTS_IN_CADASTRE_BUILDING_LOTS:
                case LOTS_IN_CADASTRE_LAND_LOTS:
                {
                    Lot lot1 = (Lot) o1;
                    Lot lot2 = (Lot) o2;

                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0) return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
                    if (c != 0) return c;
                } break;

                case LOTS_IN_SIMPLIFIED_EVIDENCE:
                {
                    Lot lot1 = (Lot) o1;
                    Lot lot2 = (Lot) o2;

                    // getSortType puts a lot here only when it has a simplified-evidence block, so
                    // the block is never null. Origins rank LC, RP, RER, then anything else, and
                    // lot numbers decide only between equal origins.
                    int origin1 = convertCadastreLotOrigin(lot1.getLotSimlifiedEvidence().getCadastreLotOrigin());
                    int origin2 = convertCadastreLotOrigin(lot2.getLotSimlifiedEvidence().getCadastreLotOrigin());

                    c = integerComparator.compare(origin1, origin2);
                    if (c != 0) return c;

                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0) return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
                    if (c != 0) return c;
                } break;

                case ALL_REMAINING_LOTS:
                {
                    Lot lot1 = (Lot) o1;
                    Lot lot2 = (Lot) o2;

                    c = numberComparator.compare(lot1.getCadastreLotNumberMain(), lot2.getCadastreLotNumberMain());
                    if (c != 0) return c;
                    c = numberComparator.compare(lot1.getCadastreLotNumberAdditional(), lot2.getCadastreLotNumberAdditional());
                    if (c != 0) return c;
                } break;

                case BUILDINGS_WITH_DESCRIPTIVE_OR_REGISTER_NUMBER:
                {
                    c = numberComparator.compare(((Building) o1).getCadastreBuildingNumber(), ((Building) o2).getCadastreBuildingNumber());
                    if (c != 0) return c;
                } break;
                case ALL_OTHER_BUILDINGS:
                {
                    // Buildings outside the numbered types are ordered by the first lot they stand
                    // on. A building without a lot sorts after one with a lot, and two buildings
                    // without lots, or sharing the same lot object, compare equal.
                    BuildingLot buildingLot1 = getLotFor((Building) o1);
                    BuildingLot buildingLot2 = getLotFor((Building) o2);

                    //All buildings without lots
                    if (buildingLot1 == buildingLot2) return 0;
                    if (buildingLot1 == null) return 1;
                    if (buildingLot2 == null) return -1;

                    //This is necessary for buildings with assigned lots
                    c = numberComparator.compare(buildingLot1.getCadastreLotNumberMain(), buildingLot2.getCadastreLotNumberMain());
                    if (c != 0) return c;
                    c = numberComparator.compare(buildingLot1.getCadastreLotNumberAdditional(), buildingLot2.getCadastreLotNumberAdditional());
                    if (c != 0) return c;
                } break;
                case CONSTRUCTION_RIGHTS:
                {
                    // Construction rights are ordered the same way by their first lot, and rights
                    // without a lot sort last.
                    ConstructionRightLot constructionRightLot1 = getLotFor((ConstructionRight) o1);
                    ConstructionRightLot constructionRightLot2 = getLotFor((ConstructionRight) o2);

                    if (constructionRightLot1 == constructionRightLot2) return 0;
                    if (constructionRightLot1 == null) return 1;
                    if (constructionRightLot2 == null) return -1;

                    c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberMain(), constructionRightLot2.getCadastreLotNumberMain());
                    if (c != 0) return c;
                    c = numberComparator.compare(constructionRightLot1.getCadastreLotNumberAdditional(), constructionRightLot2.getCadastreLotNumberAdditional());
                    if (c != 0) return c;
                } break;
                case BUILDING_UNITS:
                {
                    // Building units compare only by unit number.
                    c = numberComparator.compare(((BuildingUnit) o1).getCadastreBuildingUnitNumber(), ((BuildingUnit) o2).getCadastreBuildingUnitNumber());
                    if (c != 0) return c;
                } break;
                // Non-registered real estates and unclassified definitions compare equal, so they
                // keep their relative order.
                case NON_REGISTERED_REAL_ESTATES:
                case OTHER:
                {
                    return 0;
                }
            }

            return 0;
        }

        /**
         * Gives the sort rank of a simplified-evidence origin: LC 1, RP 2, RER 3, and 4 for null
         * or any other code, so unknown origins go last.
         */
        private int convertCadastreLotOrigin(String cadastreLotOrigin) {
            if (cadastreLotOrigin == null) return 4;
            if (cadastreLotOrigin.equals("LC")) return 1;
            if (cadastreLotOrigin.equals("RP")) return 2;
            if (cadastreLotOrigin.equals("RER")) return 3;
            return 4;
        }

        /**
         * Returns the right's first lot in list order, or null when the list is empty.
         */
        private ConstructionRightLot getLotFor(ConstructionRight constructionRight) {
            for (ConstructionRightLot lot: constructionRight.getLots().getLot()) return lot;
            return null;
        }

        /**
         * Returns the first lot found across the building's cadastre blocks in block order,
         * passing over empty blocks, and null if no block has a lot.
         */
        private BuildingLot getLotFor(Building building) {
            for (BuildingCadastreBlock cadastreBlock: building.getCadastreBlocks().getCadastreBlock()) {
                for (BuildingLot lot: cadastreBlock.getLot()) return lot;
            }
            return null;
        }

        /**
         * Lots are classified by evidence type 'PKN' with numbering '1' or '2', then by the
         * presence of simplified evidence, and otherwise as remaining lots. Buildings are
         * classified by type '1' or '2' against all others, and the other kinds by class alone.
         * The tested values are the printout ones, already passed through the CBCOL mappings.
         */
        private RealEstateAssetItemSortType getSortType(RealEstateDefinition realEstate) {
            if (realEstate instanceof Lot) {
                String cadastreLotEvidenceType = ((Lot) realEstate).getCadastreLotEvidenceType();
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
                if (((Lot) realEstate).getLotSimlifiedEvidence() !=null) {
                    return RealEstateAssetItemSortType.LOTS_IN_SIMPLIFIED_EVIDENCE;
                }
                return RealEstateAssetItemSortType.ALL_REMAINING_LOTS;
            } else if (realEstate instanceof Building) {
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
            } else if(realEstate instanceof NonRegistredRealEstate) {
                return RealEstateAssetItemSortType.NON_REGISTERED_REAL_ESTATES;
            } else {
                return RealEstateAssetItemSortType.OTHER;
            }
        }

        /**
         * Declaration order is the sort order that compare uses, so moving a constant changes
         * where that category prints.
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
            OTHER,
        }
    }

    /**
     * Builds a copy sorted only on the cadastre building number. Entries with the same number,
     * such as the same number in different city parts, are all kept, in the set's order.
     */
    private static <C extends HasCadastreBuildingNumber> List<C> getSortedBuildingNumbers(Set<C> buildingNumbers) {
        // Sorting a copy leaves the entity's set untouched. Numbers compare as plain strings
        // through ObjectUtils.compare, null numbers first, so '10' sorts before '9', and a null
        // element sorts before any non-null one.
        List<C> sorted = new ArrayList<C>(buildingNumbers);
        Collections.sort(sorted, new Comparator<C>() {
            @Override
            public int compare(C b1, C b2) {
                if ((b1 == null) ^ (b2 == null)) return (b1 == null) ? -1 : 1; // null is less than non-null
                if ((b1 == null && b2 == null) || (b1.getCadastreBuildingNumber() == null && b2.getCadastreBuildingNumber() == null)) return 0;

                return ObjectUtils.compare(b1.getCadastreBuildingNumber(), b2.getCadastreBuildingNumber());
            }
        });
        return sorted;
    }

    /**
     * Compares strings as BigDecimal values when both parse. A numeric string sorts after a
     * non-numeric one, and two non-numeric strings fall back to the plain string comparator. For
     * '7' against '7a', only '7' parses, so '7a' comes first.
     */
    private static class NumberAsStringComparator implements Comparator<String> {
        private Comparator<String> stringComparator = new SelfComparator<String>();
        private Comparator<BigDecimal> bigDecimalComparator = new SelfComparator<BigDecimal>();

        @Override
        public int compare(String o1, String o2) {
            BigDecimal d1 = null;
            BigDecimal d2 = null;
            // A failed parse only leaves the value null, and that null is what marks the string as
            // non-numeric in the branches below.
            try {
                d1 = new BigDecimal(o1);
            } catch (NumberFormatException e) { }
            try {
                d2 = new BigDecimal(o2);
            } catch (NumberFormatException e) { }
            if (d1 != null) {
                if (d2 != null){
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
    //</editor-fold>
}
