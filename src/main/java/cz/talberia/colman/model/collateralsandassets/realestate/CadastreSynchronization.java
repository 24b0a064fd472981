/*
 * Records one synchronization run against the cadastre: a territory, an errors text, an isUsed
 * flag, a set of strings in noResultNumbers, a functional unit link and the real estate asset
 * items tied to it. Pledge registry entry numbers are kept as one comma-separated string, which
 * addPledgeRegistryEntryNumber extends without adding duplicates. The asset items own their link
 * through their cadastreSynchronization field.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.*;
import javax.persistence.*;

@Entity
public class CadastreSynchronization extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "ERRORS", length = 4000)
    private String errors;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FUNCTIONAL_UNIT_ID")
    private FunctionalUnit functionalUnit;

    /**
     * Boolean wrapper, so the flag can be null as well as true or false.
     */
    @Column(name = "IS_USED")
    private Boolean isUsed;

    /**
     * Stored in a separate collection table, as JPA does for element collections. Being a Set,
     * equal strings collapse to one entry.
     */
    @ElementCollection
    private Set<String> noResultNumbers = new HashSet<>();

    /**
     * Comma-separated list in a 4000-character column; nothing here checks the joined length.
     */
    @Column(name = "PLEDGE_REGISTRY_ENTRY_NUMBERS", length = 4000)
    private String pledgeRegistryEntryNumbers;

    @OneToMany(mappedBy = "cadastreSynchronization")
    private Set<RealEstateAssetItem> realEstateAssetItems = new HashSet<>();

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public Boolean getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(Boolean isUsed) {
        this.isUsed = isUsed;
    }

    public Set<String> getNoResultNumbers() {
        return noResultNumbers;
    }

    public void setNoResultNumbers(Set<String> noResultNumbers) {
        this.noResultNumbers = noResultNumbers;
    }

    public String getPledgeRegistryEntryNumbers() {
        return pledgeRegistryEntryNumbers;
    }

    /**
     * Replaces the whole list as given. A caller must keep the comma-separated form that
     * addPledgeRegistryEntryNumber splits when it reads the list back.
     */
    public void setPledgeRegistryEntryNumbers(String pledgeRegistryEntryNumbers) {
        this.pledgeRegistryEntryNumbers = pledgeRegistryEntryNumbers;
    }

    public Set<RealEstateAssetItem> getRealEstateAssetItems() {
        return realEstateAssetItems;
    }

    public void setRealEstateAssetItems(Set<RealEstateAssetItem> realEstateAssetItems) {
        this.realEstateAssetItems = realEstateAssetItems;
    }

    public void addPledgeRegistryEntryNumber(String number) {
        // A null number is ignored and leaves the list unchanged.
        if (number == null) {
            return;
        }
        // LinkedHashSet keeps the stored order and drops duplicates. With "A,B" stored, adding "B"
        // leaves "A,B", while adding "C" gives "A,B,C".
        Set<String> numbers = new LinkedHashSet<>();
        if (pledgeRegistryEntryNumbers != null) {
            // Splits on bare commas without trimming: "A, B" yields "A" and " B", and " B" is not
            // equal to "B".
            numbers.addAll(Arrays.asList(pledgeRegistryEntryNumbers.split(",")));
        }
        numbers.add(number);
        // A number that itself contains a comma is split into parts the next time the list is
        // read.
        pledgeRegistryEntryNumbers = String.join(",", numbers);
    }
}
