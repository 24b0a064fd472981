package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Record", propOrder = {"component", "components", "currentLocation", "duid", "recordForm", "recordPlaceState", "recordState", "recordType", "registrationDate", "urls"})
public class Record {

    @XmlElement(name = "component")
    protected Component component;
    @XmlElement(name = "components")
    protected Components components;
    @XmlElement(name = "currentLocation")
    protected CurrentLocation currentLocation;
    @XmlElement(name = "duid")
    protected String duid;
    @XmlElement(name = "recordForm")
    protected String recordForm;
    @XmlElement(name = "recordPlaceState")
    protected String recordPlaceState;
    @XmlElement(name = "recordState")
    protected String recordState;
    @XmlElement(name = "recordType")
    protected String recordType;
    @XmlElement(name = "registrationDate")
    protected XMLGregorianCalendar registrationDate;
    @XmlElement(name = "urls")
    protected List<Urls> urls;

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component value) {
        this.component = value;
    }

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components value) {
        this.components = value;
    }

    public CurrentLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(CurrentLocation value) {
        this.currentLocation = value;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String value) {
        this.duid = value;
    }

    public String getRecordForm() {
        return recordForm;
    }

    public void setRecordForm(String value) {
        this.recordForm = value;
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

    public XMLGregorianCalendar getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(XMLGregorianCalendar value) {
        this.registrationDate = value;
    }

    public List<Urls> getUrls() {
        if (urls == null) {
            urls = new ArrayList<>();
        }
        return this.urls;
    }
}
