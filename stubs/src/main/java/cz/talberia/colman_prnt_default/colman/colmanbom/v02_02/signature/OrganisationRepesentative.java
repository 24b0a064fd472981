package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganisationRepesentative", propOrder = {"companyRepresentativeType", "person"})
public class OrganisationRepesentative {

    @XmlElement(name = "companyRepresentativeType")
    protected String companyRepresentativeType;
    @XmlElement(name = "person")
    protected RepresentativeSignature person;

    public String getCompanyRepresentativeType() {
        return companyRepresentativeType;
    }

    public void setCompanyRepresentativeType(String value) {
        this.companyRepresentativeType = value;
    }

    public RepresentativeSignature getPerson() {
        return person;
    }

    public void setPerson(RepresentativeSignature value) {
        this.person = value;
    }
}
