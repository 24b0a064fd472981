package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateDocumentRequest", propOrder = {"document", "versionControl"})
public class UpdateDocumentRequest {

    @XmlElement(name = "document")
    protected UpdateDocument document;
    @XmlElement(name = "versionControl")
    protected ENVersionControl versionControl;

    public UpdateDocument getDocument() {
        return document;
    }

    public void setDocument(UpdateDocument value) {
        this.document = value;
    }

    public ENVersionControl getVersionControl() {
        return versionControl;
    }

    public void setVersionControl(ENVersionControl value) {
        this.versionControl = value;
    }
}
