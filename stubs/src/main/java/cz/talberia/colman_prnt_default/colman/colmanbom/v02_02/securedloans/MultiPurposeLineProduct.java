package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiPurposeLineProduct", propOrder = {"type"})
public class MultiPurposeLineProduct {

    @XmlElement(name = "type")
    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
