package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FreeProfession", propOrder = {"freeProfessionType"})
public class FreeProfession {

    @XmlElement(name = "freeProfessionType")
    protected String freeProfessionType;

    public String getFreeProfessionType() {
        return freeProfessionType;
    }

    public void setFreeProfessionType(String value) {
        this.freeProfessionType = value;
    }
}
