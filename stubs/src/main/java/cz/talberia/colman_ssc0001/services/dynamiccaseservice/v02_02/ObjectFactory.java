package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CreateCaseRequest createCreateCaseRequest() {
        return new CreateCaseRequest();
    }

    public CreateCaseRequest.Case createCreateCaseRequestCase() {
        return new CreateCaseRequest.Case();
    }

    public CreateCaseRequest.Case.Attributes createCreateCaseRequestCaseAttributes() {
        return new CreateCaseRequest.Case.Attributes();
    }

    public CreateCaseRequest.Case.Attributes.Attribute createCreateCaseRequestCaseAttributesAttribute() {
        return new CreateCaseRequest.Case.Attributes.Attribute();
    }

    public CreateCaseResponse createCreateCaseResponse() {
        return new CreateCaseResponse();
    }
}
