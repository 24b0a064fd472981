package cz.talberia.colman.model.collateralsandassets.realestate;

import java.util.*;
import javax.persistence.*;

@Entity
public class CadastreSynchronization extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String cadastreTerritory;

    private String errors;

    @ManyToOne(fetch = FetchType.LAZY)
    private FunctionalUnit functionalUnit;

    private boolean isUsed;

    @ElementCollection
    private Set<String> noResultNumbers = new HashSet<>();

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

    public boolean getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(boolean isUsed) {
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
        if (number == null) {
            return;
        }
        Set<String> numbers = new LinkedHashSet<>();
        if (pledgeRegistryEntryNumbers != null) {
            numbers.addAll(Arrays.asList(pledgeRegistryEntryNumbers.split(",")));
        }
        numbers.add(number);
        pledgeRegistryEntryNumbers = String.join(",", numbers);
    }
}
