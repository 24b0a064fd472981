package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Membership", propOrder = {"essoMembershipType", "membershipStartDate"})
public class Membership {

    @XmlElement(name = "essoMembershipType")
    protected EssoMembershipType essoMembershipType;
    @XmlElement(name = "membershipStartDate")
    protected XMLGregorianCalendar membershipStartDate;

    public EssoMembershipType getEssoMembershipType() {
        return essoMembershipType;
    }

    public void setEssoMembershipType(EssoMembershipType value) {
        this.essoMembershipType = value;
    }

    public XMLGregorianCalendar getMembershipStartDate() {
        return membershipStartDate;
    }

    public void setMembershipStartDate(XMLGregorianCalendar value) {
        this.membershipStartDate = value;
    }
}
