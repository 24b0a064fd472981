package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.*;
import javax.persistence.*;

@Entity
@Table(name = "CMS_RE_ASSET_ITEM")
public class RealEstateAssetItem extends cz.talberia.colman.model.collateralsandassets.CollateralAssetItem implements cz.talberia.colman.model.ComparableToRealEstate {

    private static final long serialVersionUID = 1L;

    private String buildingCondition;

    private String buildingPurpose;

    private String cadastreBuildingNumber;

    @Transient
    private Set<Object> cadastreLotConnections = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private CadastreSynchronization cadastreSynchronization;

    private String cadastreTerritory;

    private String coownershipShare;

    private Boolean isSealed;

    private String itemProposedForRelease;

    @Transient
    private boolean markedForCadastreSyncInclude;

    @Transient
    private boolean markedForCadastreSyncRemoval;

    private String orderNumber;

    private String ownershipCertificateId;

    private String ownershipCertificateNumber;

    private String pledgeRegistryEntryNumbers;

    @ManyToMany
    private Set<PrnRealEstateAdditionalDescContainer> prnRealEstateAdditionalDescContainers = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private PropertyCertificate propertyCertificate;

    @OneToMany(mappedBy = "realEstateAssetItem")
    private Set<RealEstateBuildingNumberREAI> reBuildingNumReai = new HashSet<>();

    @OneToMany(mappedBy = "realEstateAssetItem")
    private Set<RealEstateProtectionREAI> reProtectionsReai = new HashSet<>();

    private String realEstateID;

    @ManyToMany
    private Set<RealEstatePledger> realEstatePledgers = new HashSet<>();

    @OneToMany(mappedBy = "realEstateFrom")
    private Set<RealEstateRelationshipREAI> realEstateRelFrom = new HashSet<>();

    private String realEstateType;

    private String technicalKey;

    private Long transientId;

    public String getBuildingCondition() {
        return buildingCondition;
    }

    public void setBuildingCondition(String buildingCondition) {
        this.buildingCondition = buildingCondition;
    }

    public String getBuildingPurpose() {
        return buildingPurpose;
    }

    public void setBuildingPurpose(String buildingPurpose) {
        this.buildingPurpose = buildingPurpose;
    }

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String cadastreBuildingNumber) {
        this.cadastreBuildingNumber = cadastreBuildingNumber;
    }

    public Set<Object> getCadastreLotConnections() {
        return cadastreLotConnections;
    }

    public void setCadastreLotConnections(Set<Object> cadastreLotConnections) {
        this.cadastreLotConnections = cadastreLotConnections;
    }

    public CadastreSynchronization getCadastreSynchronization() {
        return cadastreSynchronization;
    }

    public void setCadastreSynchronization(CadastreSynchronization cadastreSynchronization) {
        this.cadastreSynchronization = cadastreSynchronization;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(String coownershipShare) {
        this.coownershipShare = coownershipShare;
    }

    public Boolean getIsSealed() {
        return isSealed;
    }

    public void setIsSealed(Boolean isSealed) {
        this.isSealed = isSealed;
    }

    public String getItemProposedForRelease() {
        return itemProposedForRelease;
    }

    public void setItemProposedForRelease(String itemProposedForRelease) {
        this.itemProposedForRelease = itemProposedForRelease;
    }

    public boolean isMarkedForCadastreSyncInclude() {
        return markedForCadastreSyncInclude;
    }

    public void setMarkedForCadastreSyncInclude(boolean markedForCadastreSyncInclude) {
        this.markedForCadastreSyncInclude = markedForCadastreSyncInclude;
    }

    public boolean isMarkedForCadastreSyncRemoval() {
        return markedForCadastreSyncRemoval;
    }

    public void setMarkedForCadastreSyncRemoval(boolean markedForCadastreSyncRemoval) {
        this.markedForCadastreSyncRemoval = markedForCadastreSyncRemoval;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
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

    public String getPledgeRegistryEntryNumbers() {
        return pledgeRegistryEntryNumbers;
    }

    public void setPledgeRegistryEntryNumbers(String pledgeRegistryEntryNumbers) {
        this.pledgeRegistryEntryNumbers = pledgeRegistryEntryNumbers;
    }

    public Set<PrnRealEstateAdditionalDescContainer> getPrnRealEstateAdditionalDescContainers() {
        return prnRealEstateAdditionalDescContainers;
    }

    public void setPrnRealEstateAdditionalDescContainers(Set<PrnRealEstateAdditionalDescContainer> prnRealEstateAdditionalDescContainers) {
        this.prnRealEstateAdditionalDescContainers = prnRealEstateAdditionalDescContainers;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public Set<RealEstateBuildingNumberREAI> getReBuildingNumReai() {
        return reBuildingNumReai;
    }

    public void setReBuildingNumReai(Set<RealEstateBuildingNumberREAI> reBuildingNumReai) {
        this.reBuildingNumReai = reBuildingNumReai;
    }

    public Set<RealEstateProtectionREAI> getReProtectionsReai() {
        return reProtectionsReai;
    }

    public void setReProtectionsReai(Set<RealEstateProtectionREAI> reProtectionsReai) {
        this.reProtectionsReai = reProtectionsReai;
    }

    public String getRealEstateID() {
        return realEstateID;
    }

    public void setRealEstateID(String realEstateID) {
        this.realEstateID = realEstateID;
    }

    public Set<RealEstatePledger> getRealEstatePledgers() {
        return realEstatePledgers;
    }

    public void setRealEstatePledgers(Set<RealEstatePledger> realEstatePledgers) {
        this.realEstatePledgers = realEstatePledgers;
    }

    public Set<RealEstateRelationshipREAI> getRealEstateRelFrom() {
        return realEstateRelFrom;
    }

    public void setRealEstateRelFrom(Set<RealEstateRelationshipREAI> realEstateRelFrom) {
        this.realEstateRelFrom = realEstateRelFrom;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String realEstateType) {
        this.realEstateType = realEstateType;
    }

    public String getTechnicalKey() {
        return technicalKey;
    }

    public void setTechnicalKey(String technicalKey) {
        this.technicalKey = technicalKey;
    }

    public Long getTransientId() {
        return transientId;
    }

    public void setTransientId(Long transientId) {
        this.transientId = transientId;
    }

    /** The pledge registry entry numbers, kept comma separated in pledgeRegistryEntryNumbers. */
    public Set<String> getPledgeRegistryEntryNumbersSet() {
        Set<String> result = new LinkedHashSet<>();
        if (pledgeRegistryEntryNumbers != null) {
            for (String number : pledgeRegistryEntryNumbers.split(",")) {
                if (!number.trim().isEmpty()) {
                    result.add(number.trim());
                }
            }
        }
        return result;
    }

    private void setPledgeRegistryEntryNumbersSet(Set<String> numbers) {
        pledgeRegistryEntryNumbers = numbers.isEmpty() ? null : String.join(",", numbers);
    }

    public void addPledgeRegistryEntryNumber(String number) {
        if (number == null) {
            return;
        }
        Set<String> numbers = getPledgeRegistryEntryNumbersSet();
        numbers.add(number);
        setPledgeRegistryEntryNumbersSet(numbers);
    }

    public boolean hasPledgeRegistryEntryNumber(String number) {
        return getPledgeRegistryEntryNumbersSet().contains(number);
    }

    public int pledgeRegistryNumbersCount() {
        return getPledgeRegistryEntryNumbersSet().size();
    }

    public void removePledgeRegistryEntryNumber(String number) {
        Set<String> numbers = getPledgeRegistryEntryNumbersSet();
        numbers.remove(number);
        setPledgeRegistryEntryNumbersSet(numbers);
    }

    public void removePledgeRegistryEntryNumber(Collection<String> numbers) {
        Set<String> current = getPledgeRegistryEntryNumbersSet();
        current.removeAll(numbers);
        setPledgeRegistryEntryNumbersSet(current);
    }

    /** Copies the cadastre data of the real estate into this item. */
    public void copyDataFromRealEstate(RealEstate realEstate) {
        setBuildingCondition(realEstate.getBuildingCondition());
        setBuildingPurpose(realEstate.getBuildingPurpose());
        setCadastreBuildingNumber(realEstate.getCadastreBuildingNumber());
        setCadastreTerritory(realEstate.getCadastreTerritory());
        setIsSealed(realEstate.getIsSealed());
        setOrderNumber(realEstate.getOrderNumber());
        setOwnershipCertificateId(realEstate.getOwnershipCertificateId());
        setOwnershipCertificateNumber(realEstate.getOwnershipCertificateNumber());
        setPledgeRegistryEntryNumbers(realEstate.getPledgeRegistryEntryNumbers());
        setPropertyCertificate(realEstate.getPropertyCertificate());
        setRealEstateID(realEstate.getRealEstateID());
        setRealEstateType(realEstate.getRealEstateType());
        setTechnicalKey(realEstate.getTechnicalKey());
    }
}
