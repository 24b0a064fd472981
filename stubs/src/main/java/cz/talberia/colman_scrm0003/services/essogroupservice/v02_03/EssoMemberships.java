package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EssoMemberships", propOrder = {"essoMembership"})
public class EssoMemberships {

    @XmlElement(name = "essoMembership")
    protected String essoMembership;

    public String getEssoMembership() {
        return essoMembership;
    }

    public void setEssoMembership(String value) {
        this.essoMembership = value;
    }
}
