package cz.talberia.bom.v03.service.technical;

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

    public OffsetBasedPaging createOffsetBasedPaging() {
        return new OffsetBasedPaging();
    }

    public Status createStatus() {
        return new Status();
    }
}
