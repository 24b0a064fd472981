package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordOverview", propOrder = {"creationDate", "duid", "recordPlaceState", "recordState", "recordType", "urls"})
public class RecordOverview {

    @XmlElement(name = "creationDate")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "duid")
    protected String duid;
    @XmlElement(name = "recordPlaceState")
    protected String recordPlaceState;
    @XmlElement(name = "recordState")
    protected String recordState;
    @XmlElement(name = "recordType")
    protected String recordType;
    @XmlElement(name = "urls")
    protected Urls urls;

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String value) {
        this.duid = value;
    }

    public String getRecordPlaceState() {
        return recordPlaceState;
    }

    public void setRecordPlaceState(String value) {
        this.recordPlaceState = value;
    }

    public String getRecordState() {
        return recordState;
    }

    public void setRecordState(String value) {
        this.recordState = value;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String value) {
        this.recordType = value;
    }

    public Urls getUrls() {
        return urls;
    }

    public void setUrls(Urls value) {
        this.urls = value;
    }
}
