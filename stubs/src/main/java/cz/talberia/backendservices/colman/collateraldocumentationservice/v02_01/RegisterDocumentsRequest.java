package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterDocumentsRequest", propOrder = {"documents"})
public class RegisterDocumentsRequest {

    @XmlElement(name = "documents")
    protected Documents documents;

    public Documents getDocuments() {
        return documents;
    }

    public void setDocuments(Documents value) {
        this.documents = value;
    }
}
