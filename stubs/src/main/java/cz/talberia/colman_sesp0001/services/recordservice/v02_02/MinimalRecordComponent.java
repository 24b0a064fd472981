package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MinimalRecordComponent", propOrder = {"componentId", "scan", "updateDate"})
public class MinimalRecordComponent {

    @XmlElement(name = "componentId")
    protected String componentId;
    @XmlElement(name = "scan")
    protected Scan scan;
    @XmlElement(name = "updateDate")
    protected XMLGregorianCalendar updateDate;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String value) {
        this.componentId = value;
    }

    public Scan getScan() {
        return scan;
    }

    public void setScan(Scan value) {
        this.scan = value;
    }

    public XMLGregorianCalendar getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(XMLGregorianCalendar value) {
        this.updateDate = value;
    }
}
