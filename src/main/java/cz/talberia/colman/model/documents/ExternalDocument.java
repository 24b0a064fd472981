/*
 * Extends Document with three columns: a state string, a reply ordering index and the creation
 * time of the version.
 */
package cz.talberia.colman.model.documents;

import java.util.Date;
import javax.persistence.*;

/** A document taken over from a document repository. */
@Entity
public class ExternalDocument extends Document {

    private static final long serialVersionUID = 1L;

    @Column(name = "DOCUMENT_STATE")
    private String documentState;

    /**
     * Primitive int, so it reads 0 on a new instance and cannot express "no index". In an
     * ascending sort, documents left at 0 come before any with a positive index.
     */
    @Column(name = "REPLY_ORDER_INDEX")
    private int replyOrderIndex;

    @Column(name = "VERSION_CREATED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date versionCreated;

    public void setDocumentState(String documentState) {
        this.documentState = documentState;
    }

    public int getReplyOrderIndex() {
        return replyOrderIndex;
    }

    public void setReplyOrderIndex(int replyOrderIndex) {
        this.replyOrderIndex = replyOrderIndex;
    }

    public Date getVersionCreated() {
        return versionCreated;
    }

    public void setVersionCreated(Date versionCreated) {
        this.versionCreated = versionCreated;
    }
}
