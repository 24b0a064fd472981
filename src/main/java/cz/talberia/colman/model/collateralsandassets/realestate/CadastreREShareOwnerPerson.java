/*
 * Holds the personal details of a share owner who is a person: two degree strings, forename,
 * surname and personal id. It is a subclass entity of CadastreRealEstateShareOwner, so under that
 * class's JOINED inheritance each person row keeps only these columns. The description, party
 * type, postal addresses and share links come from the joined parent row.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class CadastreREShareOwnerPerson extends CadastreRealEstateShareOwner {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDITIONAL_DEGREE")
    private String additionalDegree;

    @Column(name = "DEGREE")
    private String degree;

    @Column(name = "FORENAME")
    private String forename;

    /**
     * Stored exactly as given. No format check or truncation is applied, unlike the organization
     * name's setNameTruncate.
     */
    @Column(name = "PERSONAL_ID")
    private String personalId;

    @Column(name = "SURNAME")
    private String surname;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String additionalDegree) {
        this.additionalDegree = additionalDegree;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
