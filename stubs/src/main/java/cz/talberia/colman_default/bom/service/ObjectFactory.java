package cz.talberia.colman_default.bom.service;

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

    public Paging createPaging() {
        return new Paging();
    }

    public Status createStatus() {
        return new Status();
    }
}
