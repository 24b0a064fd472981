package cz.talberia.colman_default.bom.v02.service;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public BackendServiceHeader createBackendServiceHeader() {
        return new BackendServiceHeader();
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
