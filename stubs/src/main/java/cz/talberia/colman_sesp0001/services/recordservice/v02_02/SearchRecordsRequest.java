package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.colman_sesp0001.bom.v02.service.steering.party.UserId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchRecordsRequest", propOrder = {"dossierSearchCriteria", "sourceSystem", "user"})
public class SearchRecordsRequest {

    @XmlElement(name = "dossierSearchCriteria")
    protected DossierSearchCriteria dossierSearchCriteria;
    @XmlElement(name = "sourceSystem")
    protected ApplicationSystem sourceSystem;
    @XmlElement(name = "user")
    protected UserId user;

    public DossierSearchCriteria getDossierSearchCriteria() {
        return dossierSearchCriteria;
    }

    public void setDossierSearchCriteria(DossierSearchCriteria value) {
        this.dossierSearchCriteria = value;
    }

    public ApplicationSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(ApplicationSystem value) {
        this.sourceSystem = value;
    }

    public UserId getUser() {
        return user;
    }

    public void setUser(UserId value) {
        this.user = value;
    }
}
