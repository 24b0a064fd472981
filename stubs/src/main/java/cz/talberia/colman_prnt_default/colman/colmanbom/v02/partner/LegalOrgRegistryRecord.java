package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalOrgRegistryRecord", propOrder = {"city", "courtName", "courthouseType", "registerName", "section", "subSection"})
public class LegalOrgRegistryRecord {

    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "courtName")
    protected String courtName;
    @XmlElement(name = "courthouseType")
    protected String courthouseType;
    @XmlElement(name = "registerName")
    protected String registerName;
    @XmlElement(name = "section")
    protected String section;
    @XmlElement(name = "subSection")
    protected String subSection;

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCourtName() {
        return courtName;
    }

    public void setCourtName(String value) {
        this.courtName = value;
    }

    public String getCourthouseType() {
        return courthouseType;
    }

    public void setCourthouseType(String value) {
        this.courthouseType = value;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String value) {
        this.registerName = value;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String value) {
        this.section = value;
    }

    public String getSubSection() {
        return subSection;
    }

    public void setSubSection(String value) {
        this.subSection = value;
    }
}
