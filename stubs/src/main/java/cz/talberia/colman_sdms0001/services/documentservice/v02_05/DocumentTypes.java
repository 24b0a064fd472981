package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentTypes", propOrder = {"documentType"})
public class DocumentTypes {

    @XmlElement(name = "documentType")
    protected List<DocumentType> documentType;

    public List<DocumentType> getDocumentType() {
        if (documentType == null) {
            documentType = new ArrayList<>();
        }
        return this.documentType;
    }
}
