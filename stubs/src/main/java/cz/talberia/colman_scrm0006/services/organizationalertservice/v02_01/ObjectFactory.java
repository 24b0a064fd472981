package cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AlertCriteria createAlertCriteria() {
        return new AlertCriteria();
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

    public EmusCaseDetail createEmusCaseDetail() {
        return new EmusCaseDetail();
    }

    public EmusCasesList createEmusCasesList() {
        return new EmusCasesList();
    }

    public GetClientAlertsRequest createGetClientAlertsRequest() {
        return new GetClientAlertsRequest();
    }

    public GetClientAlertsResponse createGetClientAlertsResponse() {
        return new GetClientAlertsResponse();
    }

    public Paging createPaging() {
        return new Paging();
    }
}
