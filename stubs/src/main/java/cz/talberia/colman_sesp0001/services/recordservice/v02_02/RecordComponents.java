package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordComponents", propOrder = {"component"})
public class RecordComponents {

    @XmlElement(name = "component")
    protected List<RecordComponent> component;

    public List<RecordComponent> getComponent() {
        if (component == null) {
            component = new ArrayList<>();
        }
        return this.component;
    }
}
