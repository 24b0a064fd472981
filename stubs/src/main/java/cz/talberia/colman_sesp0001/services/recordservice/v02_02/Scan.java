package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Scan", propOrder = {"scanDate"})
public class Scan {

    @XmlElement(name = "scanDate")
    protected XMLGregorianCalendar scanDate;

    public XMLGregorianCalendar getScanDate() {
        return scanDate;
    }

    public void setScanDate(XMLGregorianCalendar value) {
        this.scanDate = value;
    }
}
