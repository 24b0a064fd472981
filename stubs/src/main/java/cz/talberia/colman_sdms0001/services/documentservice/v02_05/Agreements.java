package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Agreements", propOrder = {"agreementId"})
public class Agreements {

    @XmlElement(name = "agreementId")
    protected List<AgreementId> agreementId;

    public List<AgreementId> getAgreementId() {
        if (agreementId == null) {
            agreementId = new ArrayList<>();
        }
        return this.agreementId;
    }
}
