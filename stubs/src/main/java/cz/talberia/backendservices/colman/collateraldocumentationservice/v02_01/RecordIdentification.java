package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordIdentification", propOrder = {"duid"})
public class RecordIdentification {

    @XmlElement(name = "duid")
    protected String duid;

    public String getDuid() {
        return duid;
    }

    public void setDuid(String value) {
        this.duid = value;
    }
}
