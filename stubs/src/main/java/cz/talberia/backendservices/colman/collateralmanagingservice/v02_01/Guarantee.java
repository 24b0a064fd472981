package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Guarantee", propOrder = {"guarantor"})
public class Guarantee {

    @XmlElement(name = "guarantor")
    protected Guarantor guarantor;

    public Guarantor getGuarantor() {
        return guarantor;
    }

    public void setGuarantor(Guarantor value) {
        this.guarantor = value;
    }
}
