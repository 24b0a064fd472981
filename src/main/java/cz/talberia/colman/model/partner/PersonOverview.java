/*
 * A search result for a natural person that adds birth date, degrees, a personal id and
 * birth-place data to the fields inherited from PartnerSearch. Like its parent, it has no mapping
 * and no logic, and every added field starts null.
 */
package cz.talberia.colman.model.partner;

import java.util.Date;

/** Overview of a person client from the CRM. */
public class PersonOverview extends PartnerSearch {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike Person.birthDate, no temporal mapping applies here, so the Date keeps whatever time
     * part its source gave it.
     */
    private Date birthDate;

    private String degree;

    private String additionalDegree;

    private String personalId;

    private String birthCountry;

    private String birthPlace;

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String additionalDegree) {
        this.additionalDegree = additionalDegree;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }
}
