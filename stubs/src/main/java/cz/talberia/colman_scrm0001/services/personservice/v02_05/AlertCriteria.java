package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertCriteria", propOrder = {"activeOnly", "minExpirationDate"})
public class AlertCriteria {

    @XmlElement(name = "activeOnly")
    protected Boolean activeOnly;
    @XmlElement(name = "minExpirationDate")
    protected String minExpirationDate;

    public Boolean isActiveOnly() {
        return activeOnly;
    }

    public void setActiveOnly(Boolean value) {
        this.activeOnly = value;
    }

    public String getMinExpirationDate() {
        return minExpirationDate;
    }

    public void setMinExpirationDate(String value) {
        this.minExpirationDate = value;
    }
}
