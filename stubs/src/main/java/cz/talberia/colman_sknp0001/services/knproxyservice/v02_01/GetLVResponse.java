package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetLVResponse", propOrder = {"report", "status"})
public class GetLVResponse {

    @XmlElement(name = "report")
    protected OwnershipCertificateReport report;
    @XmlElement(name = "status")
    protected Status status;

    public OwnershipCertificateReport getReport() {
        return report;
    }

    public void setReport(OwnershipCertificateReport value) {
        this.report = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
