package cz.talberia.colman_default.bom.v01.service;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public BusinessError createBusinessError() {
        return new BusinessError();
    }

    public BusinessErrors createBusinessErrors() {
        return new BusinessErrors();
    }

    public Status createStatus() {
        return new Status();
    }
}
