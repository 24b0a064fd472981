/*
 * A mapped superclass under PartnerRole holding the fields of a real-estate pledger role. It has
 * links to a FunctionalUnit, a RealEstateAssetItem and a RealEstateShare, and free-text share,
 * description, owner type, ownership type and problem state. It also has a nullable sjm flag, two
 * primitive flags, and two sets of printout containers. RealEstatePledger extends it and returns
 * the functional unit as its asset. isSameRole walks up from the concrete class to just below
 * PartnerRoleGen, so the three to-one links here take part in that comparison.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Fields of a real estate pledger. */
@MappedSuperclass
public abstract class RealEstatePledgerGen extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * isSameRole compares this link by id, so two pledgers of the same class and type on different
     * functional units are different roles.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_PLEDGER_FUNCTIONAL_UNIT_ID")
    private FunctionalUnit functionalUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_PLEDGER_REAL_ESTATE_ASSET_ITEM_ID")
    private RealEstateAssetItem realEstateAssetItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_PLEDGER_CADASTRE_RE_SHARE_ID")
    private RealEstateShare cadastreREShare;

    /**
     * The pledged share is free text, and nothing here parses it as a fraction.
     */
    @Column(name = "REAL_ESTATE_PLEDGER_PLEDGE_SHARE", length = 4000)
    private String pledgeShare;

    @Column(name = "REAL_ESTATE_PLEDGER_PLEDGER_DESCRIPTION", length = 4000)
    private String pledgerDescription;

    @Column(name = "REAL_ESTATE_PLEDGER_OWNER_TYPE", length = 4000)
    private String ownerType;

    @Column(name = "REAL_ESTATE_PLEDGER_OWNERSHIP_TYPE", length = 4000)
    private String ownershipType;

    @Column(name = "REAL_ESTATE_PLEDGER_PROBLEM_STATE", length = 4000)
    private String problemState;

    /**
     * This is Boolean, not boolean, so null is possible and distinct from false, and callers must
     * handle three states. Unboxing a null in a boolean context throws NullPointerException.
     */
    @Column(name = "REAL_ESTATE_PLEDGER_SJM")
    private Boolean sjm;

    /**
     * Primitive booleans default to false on a new object, and a NULL in these columns cannot be
     * loaded into them.
     */
    @Column(name = "REAL_ESTATE_PLEDGER_FROM_PC")
    private boolean fromPC;

    @Column(name = "REAL_ESTATE_PLEDGER_AUTO_IDENTIFY_IN_CRM_HAS_TO_RUN")
    private boolean autoIdentifyInCRMHasToRun;

    /**
     * Unlike the other relations, this one is eager, so loading a pledger also loads all its
     * pledge containers. This is the inverse side:
     * PrnRealEstatePledgeContainer.prnRealEstatePledgerLinks owns the join table, so adding a
     * container here alone writes nothing.
     */
    @ManyToMany(mappedBy = "prnRealEstatePledgerLinks", fetch = FetchType.EAGER)
    private Set<PrnRealEstatePledgeContainer> containers = new HashSet<>();

    /**
     * This is the inverse side, owned by PrnRealEstatePledgeShareContainer.realEstatePledger. Both
     * sets start empty, so their getters do not return null unless a setter passes null.
     */
    @OneToMany(mappedBy = "realEstatePledger")
    private Set<PrnRealEstatePledgeShareContainer> prnRealEstatePledgeShareContainers = new HashSet<>();

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public RealEstateAssetItem getRealEstateAssetItem() {
        return realEstateAssetItem;
    }

    public void setRealEstateAssetItem(RealEstateAssetItem realEstateAssetItem) {
        this.realEstateAssetItem = realEstateAssetItem;
    }

    public RealEstateShare getCadastreREShare() {
        return cadastreREShare;
    }

    public void setCadastreREShare(RealEstateShare cadastreREShare) {
        this.cadastreREShare = cadastreREShare;
    }

    public String getPledgeShare() {
        return pledgeShare;
    }

    public void setPledgeShare(String pledgeShare) {
        this.pledgeShare = pledgeShare;
    }

    public String getPledgerDescription() {
        return pledgerDescription;
    }

    public void setPledgerDescription(String pledgerDescription) {
        this.pledgerDescription = pledgerDescription;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getOwnershipType() {
        return ownershipType;
    }

    public void setOwnershipType(String ownershipType) {
        this.ownershipType = ownershipType;
    }

    public String getProblemState() {
        return problemState;
    }

    public void setProblemState(String problemState) {
        this.problemState = problemState;
    }

    public Boolean getSjm() {
        return sjm;
    }

    public void setSjm(Boolean sjm) {
        this.sjm = sjm;
    }

    public boolean isFromPC() {
        return fromPC;
    }

    public void setFromPC(boolean fromPC) {
        this.fromPC = fromPC;
    }

    public boolean isAutoIdentifyInCRMHasToRun() {
        return autoIdentifyInCRMHasToRun;
    }

    public void setAutoIdentifyInCRMHasToRun(boolean autoIdentifyInCRMHasToRun) {
        this.autoIdentifyInCRMHasToRun = autoIdentifyInCRMHasToRun;
    }

    public Set<PrnRealEstatePledgeContainer> getContainers() {
        return containers;
    }

    public void setContainers(Set<PrnRealEstatePledgeContainer> containers) {
        this.containers = containers;
    }

    public Set<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainers() {
        return prnRealEstatePledgeShareContainers;
    }

    public void setPrnRealEstatePledgeShareContainers(Set<PrnRealEstatePledgeShareContainer> prnRealEstatePledgeShareContainers) {
        this.prnRealEstatePledgeShareContainers = prnRealEstatePledgeShareContainers;
    }
}
