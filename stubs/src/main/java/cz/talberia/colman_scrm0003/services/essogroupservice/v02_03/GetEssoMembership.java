package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEssoMembership", propOrder = {"essoGroup"})
public class GetEssoMembership {

    @XmlElement(name = "essoGroup")
    protected EssoGroup essoGroup;

    public EssoGroup getEssoGroup() {
        return essoGroup;
    }

    public void setEssoGroup(EssoGroup value) {
        this.essoGroup = value;
    }
}
