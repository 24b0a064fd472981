package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Collaterals", propOrder = {"automatedTermination", "collateral", "collectionAccount", "digital"})
public class Collaterals {

    @XmlElement(name = "automatedTermination")
    protected Boolean automatedTermination;
    @XmlElement(name = "collateral")
    protected List<Collateral> collateral;
    @XmlElement(name = "collectionAccount")
    protected String collectionAccount;
    @XmlElement(name = "digital")
    protected Boolean digital;

    public Boolean isAutomatedTermination() {
        return automatedTermination;
    }

    public void setAutomatedTermination(Boolean value) {
        this.automatedTermination = value;
    }

    public List<Collateral> getCollateral() {
        if (collateral == null) {
            collateral = new ArrayList<>();
        }
        return this.collateral;
    }

    public String getCollectionAccount() {
        return collectionAccount;
    }

    public void setCollectionAccount(String value) {
        this.collectionAccount = value;
    }

    public Boolean isDigital() {
        return digital;
    }

    public void setDigital(Boolean value) {
        this.digital = value;
    }
}
