package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CnbClientClassification", propOrder = {"cnbActualClassification", "cnbWorstClassification"})
public class CnbClientClassification {

    @XmlElement(name = "cnbActualClassification")
    protected String cnbActualClassification;
    @XmlElement(name = "cnbWorstClassification")
    protected String cnbWorstClassification;

    public String getCnbActualClassification() {
        return cnbActualClassification;
    }

    public void setCnbActualClassification(String value) {
        this.cnbActualClassification = value;
    }

    public String getCnbWorstClassification() {
        return cnbWorstClassification;
    }

    public void setCnbWorstClassification(String value) {
        this.cnbWorstClassification = value;
    }
}
