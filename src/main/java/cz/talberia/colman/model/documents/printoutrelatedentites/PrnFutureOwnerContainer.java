package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.partner.FutureOwner;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_FUTURE_OWNER_CONTAINER")
public class PrnFutureOwnerContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID")
    private AgreementDocument document;

    @ManyToMany
    @JoinTable(name = "CMS_PRN_FUTURE_OWNER_CONTAINER_FUTURE_OWNERS")
    private Set<FutureOwner> futureOwners = new HashSet<>();

    public AgreementDocument getDocument() {
        return document;
    }

    public void setDocument(AgreementDocument document) {
        this.document = document;
    }

    public Set<FutureOwner> getFutureOwners() {
        return futureOwners;
    }

    public void setFutureOwners(Set<FutureOwner> futureOwners) {
        this.futureOwners = futureOwners;
    }
}
