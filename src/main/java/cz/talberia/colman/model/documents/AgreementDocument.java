package cz.talberia.colman.model.documents;

import javax.persistence.*;

/** A general agreement document of a partner. */
@Entity
public class AgreementDocument extends InternalDocument {

    private static final long serialVersionUID = 1L;

    public enum States { CREATED, UNDER_PROCESSING, ACCEPTED }

    @Column(name = "ELECTRONIC_SIGNATURE")
    private Boolean electronicSignature;

    public Boolean getElectronicSignature() {
        return electronicSignature;
    }
}
