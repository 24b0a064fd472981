package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class PropertyCertificate extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String cadastreCertificateType;

    private String cadastreSite;

    private String cadastreTerritory;

    private String city;

    private String county;

    @ManyToOne(fetch = FetchType.LAZY)
    private PropertyCertificateDocument document;

    @ManyToOne(fetch = FetchType.LAZY)
    private FunctionalUnit functionalUnit;

    private String locked;

    private String note;

    private String ownershipCertDescription;

    @Temporal(TemporalType.TIMESTAMP)
    private Date ownershipCertOriginDate;

    private String ownershipCertOriginType;

    @Temporal(TemporalType.TIMESTAMP)
    private Date ownershipCertValidityDate;

    private String ownershipCertificateId;

    private String ownershipCertificateNumber;

    private Boolean pledgerOverwriteForSelectedItems;

    @OneToMany(mappedBy = "propertyCertificate")
    private Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<>();

    @OneToMany(mappedBy = "propertyCertificate")
    private Set<RealEstateAssetItem> realEstateAssetItems = new HashSet<>();

    @OneToMany(mappedBy = "propertyCertificate")
    private Set<RealEstateShare> realEstateShares = new HashSet<>();

    @OneToMany(mappedBy = "propertyCertificate")
    private Set<RealEstate> realEstates = new HashSet<>();

    @ManyToMany
    private List<RealEstatePledger> selectedPledgers = new ArrayList<>();

    @OneToMany(mappedBy = "propertyCertificate")
    private Set<RealEstate> selectedRealEstate = new HashSet<>();

    private Long transientId;

    private String valuationCategory;

    public String getCadastreCertificateType() {
        return cadastreCertificateType;
    }

    public void setCadastreCertificateType(String cadastreCertificateType) {
        this.cadastreCertificateType = cadastreCertificateType;
    }

    public String getCadastreSite() {
        return cadastreSite;
    }

    public void setCadastreSite(String cadastreSite) {
        this.cadastreSite = cadastreSite;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public PropertyCertificateDocument getDocument() {
        return document;
    }

    public void setDocument(PropertyCertificateDocument document) {
        this.document = document;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOwnershipCertDescription() {
        return ownershipCertDescription;
    }

    public void setOwnershipCertDescription(String ownershipCertDescription) {
        this.ownershipCertDescription = ownershipCertDescription;
    }

    public Date getOwnershipCertOriginDate() {
        return ownershipCertOriginDate;
    }

    public void setOwnershipCertOriginDate(Date ownershipCertOriginDate) {
        this.ownershipCertOriginDate = ownershipCertOriginDate;
    }

    public String getOwnershipCertOriginType() {
        return ownershipCertOriginType;
    }

    public void setOwnershipCertOriginType(String ownershipCertOriginType) {
        this.ownershipCertOriginType = ownershipCertOriginType;
    }

    public Date getOwnershipCertValidityDate() {
        return ownershipCertValidityDate;
    }

    public void setOwnershipCertValidityDate(Date ownershipCertValidityDate) {
        this.ownershipCertValidityDate = ownershipCertValidityDate;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String ownershipCertificateId) {
        this.ownershipCertificateId = ownershipCertificateId;
    }

    public String getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(String ownershipCertificateNumber) {
        this.ownershipCertificateNumber = ownershipCertificateNumber;
    }

    public Boolean getPledgerOverwriteForSelectedItems() {
        return pledgerOverwriteForSelectedItems;
    }

    public void setPledgerOverwriteForSelectedItems(Boolean pledgerOverwriteForSelectedItems) {
        this.pledgerOverwriteForSelectedItems = pledgerOverwriteForSelectedItems;
    }

    public Set<PropertyCertificateEntry> getPropertyCertEntries() {
        return propertyCertEntries;
    }

    public void setPropertyCertEntries(Set<PropertyCertificateEntry> propertyCertEntries) {
        this.propertyCertEntries = propertyCertEntries;
    }

    public Set<RealEstateAssetItem> getRealEstateAssetItems() {
        return realEstateAssetItems;
    }

    public void setRealEstateAssetItems(Set<RealEstateAssetItem> realEstateAssetItems) {
        this.realEstateAssetItems = realEstateAssetItems;
    }

    public Set<RealEstateShare> getRealEstateShares() {
        return realEstateShares;
    }

    public void setRealEstateShares(Set<RealEstateShare> realEstateShares) {
        this.realEstateShares = realEstateShares;
    }

    public Set<RealEstate> getRealEstates() {
        return realEstates;
    }

    public void setRealEstates(Set<RealEstate> realEstates) {
        this.realEstates = realEstates;
    }

    public List<RealEstatePledger> getSelectedPledgers() {
        return selectedPledgers;
    }

    public void setSelectedPledgers(List<RealEstatePledger> selectedPledgers) {
        this.selectedPledgers = selectedPledgers;
    }

    public Set<RealEstate> getSelectedRealEstate() {
        return selectedRealEstate;
    }

    public void setSelectedRealEstate(Set<RealEstate> selectedRealEstate) {
        this.selectedRealEstate = selectedRealEstate;
    }

    public Long getTransientId() {
        return transientId;
    }

    public void setTransientId(Long transientId) {
        this.transientId = transientId;
    }

    public String getValuationCategory() {
        return valuationCategory;
    }

    public void setValuationCategory(String valuationCategory) {
        this.valuationCategory = valuationCategory;
    }
}
