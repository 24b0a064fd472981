package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BarcodeSettings", propOrder = {"barcodeValue"})
public class BarcodeSettings {

    @XmlElement(name = "barcodeValue")
    protected String barcodeValue;

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public void setBarcodeValue(String value) {
        this.barcodeValue = value;
    }
}
