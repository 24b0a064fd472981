package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import cz.talberia.colman_clm0004.cdm.v02.crossdomain.enumerations.ENModelState;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetModelStateRequest", propOrder = {"applicationNumber", "cluid", "sourceSystem", "state"})
public class SetModelStateRequest {

    @XmlElement(name = "applicationNumber")
    protected String applicationNumber;
    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;
    @XmlElement(name = "state")
    protected ENModelState state;

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String value) {
        this.applicationNumber = value;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }

    public ENModelState getState() {
        return state;
    }

    public void setState(ENModelState value) {
        this.state = value;
    }
}
