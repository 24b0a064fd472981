/*
 * Maps a bill of exchange as a kind of collateral asset, adding the parties to the bill (avals,
 * debtors, endorsements, emitter, remitter) and its flags and places. Envers audits the asset's
 * own columns but skips the three party collections, and relations to unaudited targets are
 * recorded without requiring those targets to be audited.
 */
package cz.talberia.colman.model.collateralsandassets.billofexchange;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import java.util.*;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class BillOfExchangeAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    // The avals the registration's converter (CMSCollateralAssetToBillOfExchangeAssetConverter) adds are saved with the asset.
    @NotAudited
    @OneToMany(mappedBy = "billOfExchange", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<BoeAval> avals = new HashSet<>();

    /**
     * Inverse side, as with avals: the link is written through each BoeDebtor's billOfExchange
     * field, so adding a debtor here without setting that field stores no link. Persist and merge
     * cascade, but no remove, so deleting the asset leaves its debtors.
     */
    @NotAudited
    @OneToMany(mappedBy = "billOfExchange", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<BoeDebtor> debtors = new HashSet<>();

    /**
     * Emitter and remitter cascade persist and merge, so a new party set here is inserted together
     * with the asset.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "EMITTER_ID")
    private BoeEmitter emitter;

    /**
     * Unlike avals and debtors there is no cascade, so persisting or merging the asset does
     * nothing to endorsements; they are saved separately.
     */
    @NotAudited
    @OneToMany(mappedBy = "billOfExchange")
    private Set<BoeEndorsement> endorsements = new HashSet<>();

    /**
     * Boxed flags that can be null as well as true or false.
     */
    @Column(name = "IS_BLANK")
    private Boolean isBlank;

    @Column(name = "IS_FOREIGN")
    private Boolean isForeign;

    @Column(name = "ISSUE_PLACE")
    private String issuePlace;

    @Column(name = "MATURITY_PLACE")
    private String maturityPlace;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "REMITTER_ID")
    private BoeRemitter remitter;

    public Set<BoeAval> getAvals() {
        return avals;
    }

    public void setAvals(Set<BoeAval> avals) {
        this.avals = avals;
    }

    public Set<BoeDebtor> getDebtors() {
        return debtors;
    }

    public void setDebtors(Set<BoeDebtor> debtors) {
        this.debtors = debtors;
    }

    public BoeEmitter getEmitter() {
        return emitter;
    }

    public void setEmitter(BoeEmitter emitter) {
        this.emitter = emitter;
    }

    public Set<BoeEndorsement> getEndorsements() {
        return endorsements;
    }

    public void setEndorsements(Set<BoeEndorsement> endorsements) {
        this.endorsements = endorsements;
    }

    public Boolean getIsBlank() {
        return isBlank;
    }

    public void setIsBlank(Boolean isBlank) {
        this.isBlank = isBlank;
    }

    public Boolean getIsForeign() {
        return isForeign;
    }

    public void setIsForeign(Boolean isForeign) {
        this.isForeign = isForeign;
    }

    public String getIssuePlace() {
        return issuePlace;
    }

    public void setIssuePlace(String issuePlace) {
        this.issuePlace = issuePlace;
    }

    public String getMaturityPlace() {
        return maturityPlace;
    }

    public void setMaturityPlace(String maturityPlace) {
        this.maturityPlace = maturityPlace;
    }

    public BoeRemitter getRemitter() {
        return remitter;
    }

    public void setRemitter(BoeRemitter remitter) {
        this.remitter = remitter;
    }

    /**
     * Static, so the id is available without an instance; it passes this class to the shared
     * constant lookup.
     */
    public static String getDescriptorId() {
        return CSCollateralModuleConstant.getDescriptorId(BillOfExchangeAsset.class);
    }
}
