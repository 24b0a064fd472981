package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.*;
import javax.persistence.*;

@Entity
public class RealEstateShare extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private Boolean hashId;

    private String ownerAddress;

    private String ownerDescription;

    private String ownerIdentification;

    private String ownerType;

    private String ownershipShare;

    @ManyToOne(fetch = FetchType.LAZY)
    private PropertyCertificate propertyCertificate;

    @ManyToMany
    private Set<RealEstatePledger> realEstatePledgers = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private CadastreRealEstateShareOwner shareOwner1;

    @ManyToOne(fetch = FetchType.LAZY)
    private CadastreRealEstateShareOwner shareOwner2;

    private String sjm;

    public Boolean getHashId() {
        return hashId;
    }

    public void setHashId(Boolean hashId) {
        this.hashId = hashId;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public void setOwnerAddress(String ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public String getOwnerDescription() {
        return ownerDescription;
    }

    public void setOwnerDescription(String ownerDescription) {
        this.ownerDescription = ownerDescription;
    }

    public String getOwnerIdentification() {
        return ownerIdentification;
    }

    public void setOwnerIdentification(String ownerIdentification) {
        this.ownerIdentification = ownerIdentification;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getOwnershipShare() {
        return ownershipShare;
    }

    public void setOwnershipShare(String ownershipShare) {
        this.ownershipShare = ownershipShare;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public Set<RealEstatePledger> getRealEstatePledgers() {
        return realEstatePledgers;
    }

    public void setRealEstatePledgers(Set<RealEstatePledger> realEstatePledgers) {
        this.realEstatePledgers = realEstatePledgers;
    }

    public CadastreRealEstateShareOwner getShareOwner1() {
        return shareOwner1;
    }

    public void setShareOwner1(CadastreRealEstateShareOwner shareOwner1) {
        this.shareOwner1 = shareOwner1;
    }

    public CadastreRealEstateShareOwner getShareOwner2() {
        return shareOwner2;
    }

    public void setShareOwner2(CadastreRealEstateShareOwner shareOwner2) {
        this.shareOwner2 = shareOwner2;
    }

    public String getSjm() {
        return sjm;
    }

    public void setSjm(String sjm) {
        this.sjm = sjm;
    }
}
