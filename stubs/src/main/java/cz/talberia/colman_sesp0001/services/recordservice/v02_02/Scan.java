package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Scan", propOrder = {"scanDate"})
public class Scan {

    @XmlElement(name = "scanDate")
    protected String scanDate;

    public String getScanDate() {
        return scanDate;
    }

    public void setScanDate(String value) {
        this.scanDate = value;
    }
}
