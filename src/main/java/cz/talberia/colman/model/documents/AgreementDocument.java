package cz.talberia.colman.model.documents;

import javax.persistence.*;

@Entity
public class AgreementDocument extends Document {

    private static final long serialVersionUID = 1L;

    public enum States { CREATED, UNDER_PROCESSING, ACCEPTED }

    @Column(name = "ELECTRONIC_SIGNATURE")
    private String electronicSignature;

    public String getElectronicSignature() {
        return electronicSignature;
    }

    public void setElectronicSignature(String electronicSignature) {
        this.electronicSignature = electronicSignature;
    }
}
