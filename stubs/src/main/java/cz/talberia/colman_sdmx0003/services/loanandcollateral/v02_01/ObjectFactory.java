package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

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

    public CSClient createCSClient() {
        return new CSClient();
    }

    public Collateral createCollateral() {
        return new Collateral();
    }

    public Collaterals createCollaterals() {
        return new Collaterals();
    }

    public Insurance createInsurance() {
        return new Insurance();
    }

    public Insurances createInsurances() {
        return new Insurances();
    }

    public Note createNote() {
        return new Note();
    }

    public StartProcessRequest createStartProcessRequest() {
        return new StartProcessRequest();
    }

    public StartProcessResponse createStartProcessResponse() {
        return new StartProcessResponse();
    }

    public User createUser() {
        return new User();
    }
}
