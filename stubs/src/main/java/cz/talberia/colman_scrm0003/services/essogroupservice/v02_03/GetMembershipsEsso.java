package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetMembershipsEsso", propOrder = {"primaryOnly"})
public class GetMembershipsEsso {

    @XmlElement(name = "primaryOnly")
    protected Boolean primaryOnly;

    public Boolean isPrimaryOnly() {
        return primaryOnly;
    }

    public void setPrimaryOnly(Boolean value) {
        this.primaryOnly = value;
    }
}
