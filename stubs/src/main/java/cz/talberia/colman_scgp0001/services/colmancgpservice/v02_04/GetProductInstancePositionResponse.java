package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetProductInstancePositionResponse", propOrder = {"clientAgreementRelations", "status"})
public class GetProductInstancePositionResponse {

    @XmlElement(name = "clientAgreementRelations")
    protected ClientAgreementRelations clientAgreementRelations;
    @XmlElement(name = "status")
    protected Status status;

    public ClientAgreementRelations getClientAgreementRelations() {
        return clientAgreementRelations;
    }

    public void setClientAgreementRelations(ClientAgreementRelations value) {
        this.clientAgreementRelations = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
