package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchCriteria", propOrder = {"birthDate", "birthNumber", "cluid", "surname"})
public class SearchCriteria {

    @XmlElement(name = "birthDate")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "birthNumber")
    protected String birthNumber;
    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "surname")
    protected String surname;

    public XMLGregorianCalendar getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(XMLGregorianCalendar value) {
        this.birthDate = value;
    }

    public String getBirthNumber() {
        return birthNumber;
    }

    public void setBirthNumber(String value) {
        this.birthNumber = value;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
