/*
 * Maps an attachment row with a name, type and count, linked lazily to an ELNNV and to an
 * ELNNVParticipant through two separate foreign keys.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An attachment of an ELNNV proposal. */
@Entity
@Table(name = "CMS_ATTACHMENT")
public class Attachment extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int: a new attachment starts at 0, and loading a row whose COUNT is null fails.
     */
    @Column(name = "COUNT")
    private int count;

    /**
     * Independent of ELNNV_PARTICIPANT_ID, so either link, both or neither may be set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_PARTICIPANT_ID")
    private ELNNVParticipant elnnvParticipant;

    @Column(name = "NAME")
    private String name;

    @Column(name = "TYPE")
    private String type;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setElnnv(ELNNV elnnv) {
        this.elnnv = elnnv;
    }

    public ELNNVParticipant getElnnvParticipant() {
        return elnnvParticipant;
    }

    public void setElnnvParticipant(ELNNVParticipant elnnvParticipant) {
        this.elnnvParticipant = elnnvParticipant;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
