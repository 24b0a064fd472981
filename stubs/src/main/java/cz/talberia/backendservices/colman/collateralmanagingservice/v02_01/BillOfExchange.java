package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BillOfExchange", propOrder = {"avals", "boeEmittor", "isBlank"})
public class BillOfExchange {

    @XmlElement(name = "avals")
    protected Avals avals;
    @XmlElement(name = "boeEmittor")
    protected BoeEmittor boeEmittor;
    @XmlElement(name = "isBlank")
    protected Boolean isBlank;

    public Avals getAvals() {
        return avals;
    }

    public void setAvals(Avals value) {
        this.avals = value;
    }

    public BoeEmittor getBoeEmittor() {
        return boeEmittor;
    }

    public void setBoeEmittor(BoeEmittor value) {
        this.boeEmittor = value;
    }

    public Boolean isIsBlank() {
        return isBlank;
    }

    public void setIsBlank(Boolean value) {
        this.isBlank = value;
    }
}
