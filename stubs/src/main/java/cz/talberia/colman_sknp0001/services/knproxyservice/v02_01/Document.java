package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document", propOrder = {"binaryContent"})
public class Document {

    @XmlElement(name = "binaryContent")
    protected byte[] binaryContent;

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(byte[] value) {
        this.binaryContent = value;
    }
}
