package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"cluid", "shortName", "updateLoans"})
public class Client {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "shortName")
    protected String shortName;
    @XmlElement(name = "updateLoans")
    protected UpdateLoans updateLoans;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public UpdateLoans getUpdateLoans() {
        return updateLoans;
    }

    public void setUpdateLoans(UpdateLoans value) {
        this.updateLoans = value;
    }
}
