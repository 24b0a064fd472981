/*
 * A real estate of the construction right kind, holding its usages and a validity end date. Its
 * usages are persisted, merged and removed along with it. Its technical key is built through the
 * inherited technicalKey and getRelatedKey helpers from a related lot.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class ConstructionRight extends RealEstate {

    private static final long serialVersionUID = 1L;

    /**
     * ConstructionRightUsage owns the link (mappedBy constructionRight). A usage is joined to this
     * right in the database only if its own constructionRight field is set.
     */
    @OneToMany(mappedBy = "constructionRight", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    private Set<ConstructionRightUsage> constructionRightUsages = new HashSet<>();

    /**
     * Stored as a full timestamp, with both date and time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    public Set<ConstructionRightUsage> getConstructionRightUsages() {
        return constructionRightUsages;
    }

    public void setConstructionRightUsages(Set<ConstructionRightUsage> constructionRightUsages) {
        this.constructionRightUsages = constructionRightUsages;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /** The construction right's key: the key of the lot it relates to. */
    @Override
    public String getTechnicalKey() {
        return technicalKey("RIGHT", getRelatedKey(Lot.class));
    }
}
