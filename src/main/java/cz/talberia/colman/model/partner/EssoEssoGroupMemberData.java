/*
 * Holds one group member's data: cluid, party type, membership type and membership start date.
 * Like EssoClientMembershipData, it carries no JPA annotations and only holds values.
 */
package cz.talberia.colman.model.partner;

import java.util.Date;

public class EssoEssoGroupMemberData implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String cluid;

    private String partyType;

    private String essoMembershipType;

    /**
     * A mutable Date: the getter and setter pass the same object through without copying. A caller
     * that changes it therefore changes the value held here.
     */
    private Date membershipStartDate;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public String getEssoMembershipType() {
        return essoMembershipType;
    }

    public void setEssoMembershipType(String essoMembershipType) {
        this.essoMembershipType = essoMembershipType;
    }

    public Date getMembershipStartDate() {
        return membershipStartDate;
    }

    public void setMembershipStartDate(Date membershipStartDate) {
        this.membershipStartDate = membershipStartDate;
    }
}
