package cz.talberia.colman.model.documents;

import javax.persistence.*;

/** A general agreement document of a partner. */
@Entity
public class AgreementDocument extends InternalDocument {

    private static final long serialVersionUID = 1L;

    /** State texts of an agreement document; the code compares them with {@code getState()}. */
    public interface States {
        String CREATED = "CREATED";
        String UNDER_PROCESSING = "underProcessing";
        String ACCEPTED = "accepted";
    }

    @Column(name = "ELECTRONIC_SIGNATURE")
    private Boolean electronicSignature;

    public Boolean getElectronicSignature() {
        return electronicSignature;
    }

    public void setElectronicSignature(Boolean electronicSignature) {
        this.electronicSignature = electronicSignature;
    }
}
