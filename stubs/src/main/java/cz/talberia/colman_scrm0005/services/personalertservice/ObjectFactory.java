package cz.talberia.colman_scrm0005.services.personalertservice;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Alerts createAlerts() {
        return new Alerts();
    }

    public CSClientId createCSClientId() {
        return new CSClientId();
    }

    public ClientAlert createClientAlert() {
        return new ClientAlert();
    }

    public ClientAlerts createClientAlerts() {
        return new ClientAlerts();
    }

    public CreatedBy createCreatedBy() {
        return new CreatedBy();
    }

    public EmusCase createEmusCase() {
        return new EmusCase();
    }

    public EmusCaseDetail createEmusCaseDetail() {
        return new EmusCaseDetail();
    }

    public EmusCases createEmusCases() {
        return new EmusCases();
    }

    public EmusCases2 createEmusCases2() {
        return new EmusCases2();
    }

    public GetClientAlertsRequest createGetClientAlertsRequest() {
        return new GetClientAlertsRequest();
    }

    public GetClientAlertsResponse createGetClientAlertsResponse() {
        return new GetClientAlertsResponse();
    }
}
