package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordComponentId", propOrder = {"componentId"})
public class RecordComponentId {

    @XmlElement(name = "componentId")
    protected String componentId;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String value) {
        this.componentId = value;
    }
}
