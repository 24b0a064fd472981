package cz.talberia.colman.model.collateralsandassets.realestate;

import java.util.*;
import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class CadastreRealEstateShareOwner extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String description;

    private String partyType;

    @OneToMany(mappedBy = "shareOwner")
    private Set<CadastreREOwnerPostalAddress> postalAddresses = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstateShare realEstateShare1;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstateShare realEstateShare2;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public Set<CadastreREOwnerPostalAddress> getPostalAddresses() {
        return postalAddresses;
    }

    public void setPostalAddresses(Set<CadastreREOwnerPostalAddress> postalAddresses) {
        this.postalAddresses = postalAddresses;
    }

    public RealEstateShare getRealEstateShare1() {
        return realEstateShare1;
    }

    public void setRealEstateShare1(RealEstateShare realEstateShare1) {
        this.realEstateShare1 = realEstateShare1;
    }

    public RealEstateShare getRealEstateShare2() {
        return realEstateShare2;
    }

    public void setRealEstateShare2(RealEstateShare realEstateShare2) {
        this.realEstateShare2 = realEstateShare2;
    }
}
