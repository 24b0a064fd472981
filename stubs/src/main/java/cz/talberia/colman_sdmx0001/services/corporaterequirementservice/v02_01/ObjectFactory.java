package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ApplicationLink createApplicationLink() {
        return new ApplicationLink();
    }

    public ApplicationLinks createApplicationLinks() {
        return new ApplicationLinks();
    }

    public Client createClient() {
        return new Client();
    }

    public CorporateRequirement createCorporateRequirement() {
        return new CorporateRequirement();
    }

    public CreatedBy createCreatedBy() {
        return new CreatedBy();
    }

    public SaveRequirementRequest createSaveRequirementRequest() {
        return new SaveRequirementRequest();
    }

    public SaveRequirementResponse createSaveRequirementResponse() {
        return new SaveRequirementResponse();
    }
}
