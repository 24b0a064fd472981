package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentNumbers", propOrder = {"documentNumber"})
public class DocumentNumbers {

    @XmlElement(name = "documentNumber")
    protected List<DocumentNumber> documentNumber;

    public List<DocumentNumber> getDocumentNumber() {
        if (documentNumber == null) {
            documentNumber = new ArrayList<>();
        }
        return this.documentNumber;
    }
}
