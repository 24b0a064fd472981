package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EssoGroup", propOrder = {"cluid", "name", "primaryGestor"})
public class EssoGroup {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "primaryGestor")
    protected PrimaryGestor primaryGestor;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public PrimaryGestor getPrimaryGestor() {
        return primaryGestor;
    }

    public void setPrimaryGestor(PrimaryGestor value) {
        this.primaryGestor = value;
    }
}
