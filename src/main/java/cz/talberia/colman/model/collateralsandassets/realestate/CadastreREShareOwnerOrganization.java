/*
 * Holds the name and registration number of a share owner that is an organization. It is a
 * subclass entity of CadastreRealEstateShareOwner, so under that class's JOINED inheritance its
 * row carries only these two columns and joins to the parent row for the rest.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class CadastreREShareOwnerOrganization extends CadastreRealEstateShareOwner {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME_")
    private String name;

    @Column(name = "REGISTRATION_NUMBER")
    private String registrationNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Sets the name as the cadastre gives it, cut to the length of its column. */
    public void setNameTruncate(String nameTruncate) {
        // A null value, or one of at most 255 characters, is stored as given. A longer one keeps
        // only its first 255 characters: a 300-character name is stored as characters 0 to 254.
        // setName stores any value uncut.
        this.name = nameTruncate == null || nameTruncate.length() <= 255 ? nameTruncate : nameTruncate.substring(0, 255);
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
}
