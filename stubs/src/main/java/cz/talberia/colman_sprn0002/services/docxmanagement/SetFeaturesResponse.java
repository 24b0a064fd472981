package cz.talberia.colman_sprn0002.services.docxmanagement;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetFeaturesResponse", propOrder = {"content", "status"})
public class SetFeaturesResponse {

    @XmlElement(name = "content")
    protected Content content;
    @XmlElement(name = "status")
    protected Status status;

    public Content getContent() {
        return content;
    }

    public void setContent(Content value) {
        this.content = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
