package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class CadastreREShareOwnerOrganization extends CadastreRealEstateShareOwner {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME_")
    private String name;

    @Column(name = "NAME_TRUNCATE")
    private String nameTruncate;

    @Column(name = "REGISTRATION_NUMBER")
    private String registrationNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameTruncate() {
        return nameTruncate;
    }

    public void setNameTruncate(String nameTruncate) {
        this.nameTruncate = nameTruncate;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
}
