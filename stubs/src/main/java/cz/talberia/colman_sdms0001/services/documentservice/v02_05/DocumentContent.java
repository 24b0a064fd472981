package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentContent", propOrder = {"binaryContent", "filename", "mimeType"})
public class DocumentContent {

    @XmlElement(name = "binaryContent")
    protected byte[] binaryContent;
    @XmlElement(name = "filename")
    protected String filename;
    @XmlElement(name = "mimeType")
    protected String mimeType;

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(byte[] value) {
        this.binaryContent = value;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String value) {
        this.filename = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }
}
