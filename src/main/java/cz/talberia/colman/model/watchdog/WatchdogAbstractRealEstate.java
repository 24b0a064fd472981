/*
 * Base of the real estates the watchdog reports. The types that extend it share
 * CMS_WATCHDOG_ABSTRACT_REAL_ESTATE through DTYPE, and its columns hold the cadastre numbers,
 * types, territory, city part and description. It links to the building it is part of, to a
 * matching group, to a simplified lot evidence record, and back to the functional unit matches
 * that list it. Since the class is abstract, only subclasses are created; CadastreChange refers to
 * this type so that a change can point to any kind of watchdog real estate.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A real estate the watchdog reported, described or only identified. */
@Entity
@Table(name = "CMS_WATCHDOG_ABSTRACT_REAL_ESTATE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public abstract class WatchdogAbstractRealEstate extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The cadastre numbers are kept as strings exactly as reported, so compare them with equals
     * and not as numbers.
     */
    @Column(name = "CADASTRE_BUILDING_NUMBER")
    private String cadastreBuildingNumber;

    @Column(name = "CADASTRE_BUILDING_TYPE")
    private String cadastreBuildingType;

    @Column(name = "CADASTRE_BUILDING_UNIT_NUMBER")
    private String cadastreBuildingUnitNumber;

    @Column(name = "CADASTRE_BUILDING_UNIT_TYPE")
    private String cadastreBuildingUnitType;

    @Column(name = "CADASTRE_CITY_PART")
    private String cadastreCityPart;

    @Column(name = "CADASTRE_LOT_EVIDENCE_TYPE")
    private String cadastreLotEvidenceType;

    @Column(name = "CADASTRE_LOT_NUMBER_ADDITIONAL")
    private String cadastreLotNumberAdditional;

    @Column(name = "CADASTRE_LOT_NUMBER_MAIN")
    private String cadastreLotNumberMain;

    @Column(name = "CADASTRE_LOT_NUMBERING_TYPE")
    private String cadastreLotNumberingType;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * This is the inverse of FunctionalUnitMatch.realEstates: only the match's set writes the join
     * table, and adding a match here stores nothing.
     */
    @ManyToMany(mappedBy = "realEstates")
    private Set<FunctionalUnitMatch> fuMatches = new HashSet<>();

    /**
     * A lazy link to the identification of the building this real estate belongs to; it may be
     * null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PART_OF_ID")
    private WatchdogBuildingIdent partOf;

    /**
     * This group is stored apart from FunctionalUnitMatch.realEstateGroup, and nothing here keeps
     * the two equal.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_GROUP_ID")
    private WatchdogRealEstateMatchingGroup realEstateGroup;

    /**
     * This is a reported identifier held as a string; it is separate from the entity's own id,
     * which comes from CSDynamicBaseEntity.
     */
    @Column(name = "REAL_ESTATE_ID")
    private String realEstateID;

    /**
     * Links into the collateral model's LotSimplifiedEvidence; it is loaded lazily and has no
     * setter here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SIMPLIFIED_EVIDENCE_ID")
    private LotSimplifiedEvidence simplifiedEvidence;

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public String getCadastreBuildingType() {
        return cadastreBuildingType;
    }

    public String getCadastreBuildingUnitNumber() {
        return cadastreBuildingUnitNumber;
    }

    public String getCadastreBuildingUnitType() {
        return cadastreBuildingUnitType;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public String getCadastreLotEvidenceType() {
        return cadastreLotEvidenceType;
    }

    public String getCadastreLotNumberAdditional() {
        return cadastreLotNumberAdditional;
    }

    public String getCadastreLotNumberMain() {
        return cadastreLotNumberMain;
    }

    public String getCadastreLotNumberingType() {
        return cadastreLotNumberingType;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live inverse set, not a copy.
     */
    public Set<FunctionalUnitMatch> getFuMatches() {
        return fuMatches;
    }

    public WatchdogBuildingIdent getPartOf() {
        return partOf;
    }

    public WatchdogRealEstateMatchingGroup getRealEstateGroup() {
        return realEstateGroup;
    }

    public void setRealEstateGroup(WatchdogRealEstateMatchingGroup realEstateGroup) {
        this.realEstateGroup = realEstateGroup;
    }

    public String getRealEstateID() {
        return realEstateID;
    }

    public void setRealEstateID(String realEstateID) {
        this.realEstateID = realEstateID;
    }

    public LotSimplifiedEvidence getSimplifiedEvidence() {
        return simplifiedEvidence;
    }
}
