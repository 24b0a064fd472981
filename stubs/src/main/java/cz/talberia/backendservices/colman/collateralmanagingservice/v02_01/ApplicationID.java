package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationID", propOrder = {"applicationNumber", "sourceSystem"})
public class ApplicationID {

    @XmlElement(name = "applicationNumber")
    protected String applicationNumber;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String value) {
        this.applicationNumber = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }
}
