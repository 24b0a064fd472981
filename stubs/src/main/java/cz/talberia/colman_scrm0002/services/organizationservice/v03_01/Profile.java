package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile", propOrder = {"cnbClientType", "industryCategory", "sector"})
public class Profile {

    @XmlElement(name = "cnbClientType")
    protected String cnbClientType;
    @XmlElement(name = "industryCategory")
    protected String industryCategory;
    @XmlElement(name = "sector")
    protected String sector;

    public String getCnbClientType() {
        return cnbClientType;
    }

    public void setCnbClientType(String value) {
        this.cnbClientType = value;
    }

    public String getIndustryCategory() {
        return industryCategory;
    }

    public void setIndustryCategory(String value) {
        this.industryCategory = value;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String value) {
        this.sector = value;
    }
}
