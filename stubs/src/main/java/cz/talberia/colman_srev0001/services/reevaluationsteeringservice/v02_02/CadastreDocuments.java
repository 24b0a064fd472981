package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CadastreDocuments", propOrder = {"cadastreDocument"})
public class CadastreDocuments {

    @XmlElement(name = "cadastreDocument")
    protected List<CadastreDocument> cadastreDocument;

    public List<CadastreDocument> getCadastreDocument() {
        if (cadastreDocument == null) {
            cadastreDocument = new ArrayList<>();
        }
        return this.cadastreDocument;
    }
}
