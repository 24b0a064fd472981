package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.colman_sesp0001.bom.v02.service.steering.party.UserId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetComponentRequest", propOrder = {"component", "sourceSystem", "user"})
public class GetComponentRequest {

    @XmlElement(name = "component")
    protected RecordComponentId component;
    @XmlElement(name = "sourceSystem")
    protected ApplicationSystem sourceSystem;
    @XmlElement(name = "user")
    protected UserId user;

    public RecordComponentId getComponent() {
        return component;
    }

    public void setComponent(RecordComponentId value) {
        this.component = value;
    }

    public ApplicationSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(ApplicationSystem value) {
        this.sourceSystem = value;
    }

    public UserId getUser() {
        return user;
    }

    public void setUser(UserId value) {
        this.user = value;
    }
}
