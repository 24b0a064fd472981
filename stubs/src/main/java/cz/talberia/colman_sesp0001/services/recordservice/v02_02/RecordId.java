package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordId", propOrder = {"duid"})
public class RecordId {

    @XmlElement(name = "duid")
    protected String duid;

    public String getDuid() {
        return duid;
    }

    public void setDuid(String value) {
        this.duid = value;
    }
}
