package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalNote", propOrder = {"legalNote"})
public class LegalNote {

    @XmlElement(name = "legalNote")
    protected String legalNote;

    public String getLegalNote() {
        return legalNote;
    }

    public void setLegalNote(String value) {
        this.legalNote = value;
    }
}
