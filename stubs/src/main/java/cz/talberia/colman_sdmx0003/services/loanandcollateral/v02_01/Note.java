package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Note", propOrder = {"note"})
public class Note {

    @XmlElement(name = "note")
    protected String note;

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
    }
}
