package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrimaryOrgUnit", propOrder = {"address", "name", "orgUnitId"})
public class PrimaryOrgUnit {

    @XmlElement(name = "address")
    protected Address address;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "orgUnitId")
    protected String orgUnitId;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address value) {
        this.address = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String value) {
        this.orgUnitId = value;
    }
}
