package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartProcessRequest", propOrder = {"applicationLinks", "client", "collaterals", "initiator", "insurances", "language", "note", "requestType", "requester", "urgent"})
public class StartProcessRequest {

    @XmlElement(name = "applicationLinks")
    protected ApplicationLinks applicationLinks;
    @XmlElement(name = "client")
    protected CSClient client;
    @XmlElement(name = "collaterals")
    protected Collaterals collaterals;
    @XmlElement(name = "initiator")
    protected User initiator;
    @XmlElement(name = "insurances")
    protected Insurances insurances;
    @XmlElement(name = "language")
    protected List<ENLanguage> language;
    @XmlElement(name = "note")
    protected Note note;
    @XmlElement(name = "requestType")
    protected ENLCDRequestType requestType;
    @XmlElement(name = "requester")
    protected User requester;
    @XmlElement(name = "urgent")
    protected Boolean urgent;

    public ApplicationLinks getApplicationLinks() {
        return applicationLinks;
    }

    public void setApplicationLinks(ApplicationLinks value) {
        this.applicationLinks = value;
    }

    public CSClient getClient() {
        return client;
    }

    public void setClient(CSClient value) {
        this.client = value;
    }

    public Collaterals getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(Collaterals value) {
        this.collaterals = value;
    }

    public User getInitiator() {
        return initiator;
    }

    public void setInitiator(User value) {
        this.initiator = value;
    }

    public Insurances getInsurances() {
        return insurances;
    }

    public void setInsurances(Insurances value) {
        this.insurances = value;
    }

    public List<ENLanguage> getLanguage() {
        if (language == null) {
            language = new ArrayList<>();
        }
        return this.language;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note value) {
        this.note = value;
    }

    public ENLCDRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(ENLCDRequestType value) {
        this.requestType = value;
    }

    public User getRequester() {
        return requester;
    }

    public void setRequester(User value) {
        this.requester = value;
    }

    public Boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(Boolean value) {
        this.urgent = value;
    }
}
