/*
 * Holds the working state of one comparison between a functional unit's items and cadastre data:
 * the unit, flags, item sets from each side, and maps that pair items, mark them missing, or
 * attach pledgers to items that would be removed or disappear. It is a plain object, not an
 * entity. Every collection starts empty and is handed out live, so the comparing code fills and
 * reads the same instances. Items and property certificates serve as map and set keys, so lookups
 * rely on their equals and hashCode.
 */
package cz.talberia.colman.model.knproxy;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Working data of one cadastre synchronization of a functional unit. */
public class CadastreSynchronizationComparisonDTO {

    private static final long serialVersionUID = 1L;

    private FunctionalUnit entity;

    private String cadastreTerritory;

    private String pledgeRegistryEntryNumbers;

    private boolean fromElnnv;

    private boolean singleContainerUpdate;

    /**
     * The item sets are separate HashSets, so one item object can sit in several of them at once.
     */
    private Set<RealEstateAssetItem> cadastreReais = new HashSet<>();

    private Set<RealEstateAssetItem> fuReais = new HashSet<>();

    private Set<RealEstateAssetItem> fuReaisChangedOwnership = new HashSet<>();

    private Set<RealEstateAssetItem> pcReais = new HashSet<>();


    /**
     * A set, so a certificate added twice (by its equals) is held once.
     */
    private Set<PropertyCertificate> includeReaisFromPCs = new HashSet<>();

    /**
     * A HashMap allows one counterpart per key; putting the same key twice keeps the last value.
     */
    private Map<RealEstateAssetItem, RealEstateAssetItem> matchReais = new HashMap<>();

    /**
     * Values are Boolean objects: get returns null both for an item missing from the map and for
     * one mapped to null, so only containsKey tells these apart.
     */
    private Map<RealEstateAssetItem, Boolean> missingReais = new HashMap<>();

    /**
     * Each item maps to a set of pledgers that the caller creates, since the map does not create
     * one.
     */
    private Map<RealEstateAssetItem, Set<RealEstatePledger>> removableReais = new HashMap<>();

    private Map<RealEstateAssetItem, Set<RealEstatePledger>> disappearingReais = new HashMap<>();

    /**
     * fuMap and pcMap group items by property certificate. The two maps are independent, and
     * nothing here keeps them consistent with the item sets above.
     */
    private Map<PropertyCertificate, Set<RealEstateAssetItem>> fuMap = new HashMap<>();

    private Map<PropertyCertificate, Set<RealEstateAssetItem>> pcMap = new HashMap<>();

    /**
     * Defaults to false and changes only through setContainerMismatch; nothing here derives it
     * from the maps.
     */
    private boolean containerMismatch;

    public FunctionalUnit getEntity() {
        return entity;
    }

    public void setEntity(FunctionalUnit entity) {
        this.entity = entity;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getPledgeRegistryEntryNumbers() {
        return pledgeRegistryEntryNumbers;
    }

    public void setPledgeRegistryEntryNumbers(String pledgeRegistryEntryNumbers) {
        this.pledgeRegistryEntryNumbers = pledgeRegistryEntryNumbers;
    }

    public boolean isFromElnnv() {
        return fromElnnv;
    }

    public void setFromElnnv(boolean fromElnnv) {
        this.fromElnnv = fromElnnv;
    }

    public boolean isSingleContainerUpdate() {
        return singleContainerUpdate;
    }

    public void setSingleContainerUpdate(boolean singleContainerUpdate) {
        this.singleContainerUpdate = singleContainerUpdate;
    }

    public Set<RealEstateAssetItem> getCadastreReais() {
        return cadastreReais;
    }

    public void setCadastreReais(Set<RealEstateAssetItem> cadastreReais) {
        this.cadastreReais = cadastreReais;
    }

    public Set<RealEstateAssetItem> getFuReais() {
        return fuReais;
    }

    public void setFuReais(Set<RealEstateAssetItem> fuReais) {
        this.fuReais = fuReais;
    }

    public Set<RealEstateAssetItem> getFuReaisChangedOwnership() {
        return fuReaisChangedOwnership;
    }

    public void setFuReaisChangedOwnership(Set<RealEstateAssetItem> fuReaisChangedOwnership) {
        this.fuReaisChangedOwnership = fuReaisChangedOwnership;
    }

    public Set<RealEstateAssetItem> getPcReais() {
        return pcReais;
    }

    public void setPcReais(Set<RealEstateAssetItem> pcReais) {
        this.pcReais = pcReais;
    }

    /** The Colman side of matchReais: the functional unit's items that a cadastre item matches. */
    public Set<RealEstateAssetItem> getMatchColmanReais() {
        // Returns the key-set view, not a copy. Removing an item through it removes that item's
        // mapping, and adding throws UnsupportedOperationException. After setMatchReais, a view
        // taken earlier still shows the old map, and a null map makes this call throw
        // NullPointerException.
        return matchReais.keySet();
    }

    public Set<PropertyCertificate> getIncludeReaisFromPCs() {
        return includeReaisFromPCs;
    }

    public void setIncludeReaisFromPCs(Set<PropertyCertificate> includeReaisFromPCs) {
        this.includeReaisFromPCs = includeReaisFromPCs;
    }

    public Map<RealEstateAssetItem, RealEstateAssetItem> getMatchReais() {
        return matchReais;
    }

    public void setMatchReais(Map<RealEstateAssetItem, RealEstateAssetItem> matchReais) {
        this.matchReais = matchReais;
    }

    public Map<RealEstateAssetItem, Boolean> getMissingReais() {
        return missingReais;
    }

    public void setMissingReais(Map<RealEstateAssetItem, Boolean> missingReais) {
        this.missingReais = missingReais;
    }

    public Map<RealEstateAssetItem, Set<RealEstatePledger>> getRemovableReais() {
        return removableReais;
    }

    public void setRemovableReais(Map<RealEstateAssetItem, Set<RealEstatePledger>> removableReais) {
        this.removableReais = removableReais;
    }

    public Map<RealEstateAssetItem, Set<RealEstatePledger>> getDisappearingReais() {
        return disappearingReais;
    }

    public void setDisappearingReais(Map<RealEstateAssetItem, Set<RealEstatePledger>> disappearingReais) {
        this.disappearingReais = disappearingReais;
    }

    public Map<PropertyCertificate, Set<RealEstateAssetItem>> getFuMap() {
        return fuMap;
    }

    public void setFuMap(Map<PropertyCertificate, Set<RealEstateAssetItem>> fuMap) {
        this.fuMap = fuMap;
    }

    public Map<PropertyCertificate, Set<RealEstateAssetItem>> getPcMap() {
        return pcMap;
    }

    public void setPcMap(Map<PropertyCertificate, Set<RealEstateAssetItem>> pcMap) {
        this.pcMap = pcMap;
    }

    public boolean isContainerMismatch() {
        return containerMismatch;
    }

    public void setContainerMismatch(boolean containerMismatch) {
        this.containerMismatch = containerMismatch;
    }
}
