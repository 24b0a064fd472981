package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Content", propOrder = {"binaryContent", "mimeType"})
public class Content {

    @XmlElement(name = "binaryContent")
    protected byte[] binaryContent;
    @XmlElement(name = "mimeType")
    protected String mimeType;

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(byte[] value) {
        this.binaryContent = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }
}
