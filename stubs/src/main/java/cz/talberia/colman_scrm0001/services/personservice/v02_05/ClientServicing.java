package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientServicing", propOrder = {"homeBranch"})
public class ClientServicing {

    @XmlElement(name = "homeBranch")
    protected String homeBranch;

    public String getHomeBranch() {
        return homeBranch;
    }

    public void setHomeBranch(String value) {
        this.homeBranch = value;
    }
}
