/*
 * Groups FutureOwner records under one InternalDocument for printing, as a row of
 * CMS_PRN_FUTURE_OWNER_CONTAINER.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.FutureOwner;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_FUTURE_OWNER_CONTAINER")
public class PrnFutureOwnerContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Write-only here; it is the owning foreign key to the document and is loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID")
    private InternalDocument document;

    /**
     * Inverse side of FutureOwner.futureOwnerContainer, so each owner's own field decides
     * membership, and adding to this set alone stores nothing.
     */
    @OneToMany(mappedBy = "futureOwnerContainer")
    private Set<FutureOwner> futureOwners = new HashSet<>();

    public void setDocument(InternalDocument document) {
        this.document = document;
    }

    public Set<FutureOwner> getFutureOwners() {
        return futureOwners;
    }
}
