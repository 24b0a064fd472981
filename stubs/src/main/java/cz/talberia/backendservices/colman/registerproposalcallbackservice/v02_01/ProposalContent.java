package cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProposalContent", propOrder = {"binaryContent", "mimeType"})
public class ProposalContent {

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
