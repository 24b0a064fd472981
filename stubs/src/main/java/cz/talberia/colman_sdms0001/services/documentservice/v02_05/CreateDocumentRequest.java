package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateDocumentRequest", propOrder = {"document"})
public class CreateDocumentRequest {

    @XmlElement(name = "document")
    protected InitialDocument document;

    public InitialDocument getDocument() {
        return document;
    }

    public void setDocument(InitialDocument value) {
        this.document = value;
    }
}
