package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Master", propOrder = {"agreement"})
public class Master {

    @XmlElement(name = "agreement")
    protected FinancialProductAgreement agreement;

    public FinancialProductAgreement getAgreement() {
        return agreement;
    }

    public void setAgreement(FinancialProductAgreement value) {
        this.agreement = value;
    }
}
