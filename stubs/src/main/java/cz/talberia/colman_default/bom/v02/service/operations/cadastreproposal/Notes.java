package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Notes", propOrder = {"legalNote", "note"})
public class Notes {

    @XmlElement(name = "legalNote")
    protected List<LegalNote> legalNote;
    @XmlElement(name = "note")
    protected String note;

    public List<LegalNote> getLegalNote() {
        if (legalNote == null) {
            legalNote = new ArrayList<>();
        }
        return this.legalNote;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
    }
}
