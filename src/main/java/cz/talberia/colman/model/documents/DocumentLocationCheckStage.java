/*
 * Maps one table row that pairs a collateral with a document through two separate nullable foreign
 * keys. Both are plain settable references, and nothing in the class ties one to the other.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import javax.persistence.*;

/** Staged document whose physical location is checked for a collateral. */
@Entity
@Table(name = "CMS_DOCUMENT_LOCATION_CHECK_STAGE")
public class DocumentLocationCheckStage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy, so the collateral is fetched only when first read, which needs an open persistence
     * context. Many stage rows may point to the same collateral, and likewise to the same document
     * below.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID")
    private Document document;

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
