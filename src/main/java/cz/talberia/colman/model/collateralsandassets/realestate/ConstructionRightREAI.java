/*
 * Asset item counterpart of ConstructionRight. copyDataFromRealEstate takes over the validity date
 * after the inherited copy has run. cadastreKey rebuilds a construction right key from the lots
 * connected to this item. Envers audits the entity but not its usages set, and its audited
 * relations point at targets that are not audited themselves.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import java.util.*;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class ConstructionRightREAI extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from auditing. The usage side owns the link and nothing cascades from here, so each
     * usage is saved on its own.
     */
    @NotAudited
    @OneToMany(mappedBy = "constructionRight")
    private Set<ConstructionRightUsageREAI> consRightUsagesReai = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    public Set<ConstructionRightUsageREAI> getConsRightUsagesReai() {
        return consRightUsagesReai;
    }

    public void setConsRightUsagesReai(Set<ConstructionRightUsageREAI> consRightUsagesReai) {
        this.consRightUsagesReai = consRightUsagesReai;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    @Override
    public void copyDataFromRealEstate(RealEstate realEstate) {
        super.copyDataFromRealEstate(realEstate);
        // Only a ConstructionRight source carries a validity date. For any other RealEstate only
        // the inherited copy runs, and validTo keeps its current value.
        if (realEstate instanceof ConstructionRight) {
            ConstructionRight source = (ConstructionRight) realEstate;
            setValidTo(source.getValidTo());
        }
    }

    @Override
    protected String cadastreKey() {
        // Takes the smallest key by String order among all connected lots, so the result does not
        // depend on the set's iteration order. With lot keys k1 < k2, k1 is used; with no
        // connected lots, null is passed to technicalKey.
        return RealEstate.technicalKey("RIGHT", getCadastreLotConnections().stream().map(Lot::getTechnicalKey).min(String::compareTo).orElse(null));
    }
}
