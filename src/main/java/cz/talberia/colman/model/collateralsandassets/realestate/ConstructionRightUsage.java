/*
 * One usage string of a ConstructionRight, kept in its own entity with a lazily fetched link back
 * to the right. This side owns the link through the CONSTRUCTION_RIGHT_ID column.
 * ConstructionRight cascades persist, merge and remove down to these rows.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
public class ConstructionRightUsage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of ConstructionRight.constructionRightUsages. Adding the usage only to the
     * parent's set does not fill this column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONSTRUCTION_RIGHT_ID")
    private ConstructionRight constructionRight;

    @Column(name = "CONSTRUCTION_RIGHT_USAGE")
    private String constructionRightUsage;

    public ConstructionRight getConstructionRight() {
        return constructionRight;
    }

    public void setConstructionRight(ConstructionRight constructionRight) {
        this.constructionRight = constructionRight;
    }

    public String getConstructionRightUsage() {
        return constructionRightUsage;
    }

    public void setConstructionRightUsage(String constructionRightUsage) {
        this.constructionRightUsage = constructionRightUsage;
    }
}
