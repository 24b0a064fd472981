package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorporateRequirement", propOrder = {"applicationLinks", "caseType", "cidla", "client", "creationDate", "estimatedCompletionDate", "initiator", "productClassification", "reqCount", "requestedCompletionDate", "requester", "sourceSystem", "specification", "urgent"})
public class CorporateRequirement {

    @XmlElement(name = "applicationLinks")
    protected ApplicationLinks applicationLinks;
    @XmlElement(name = "caseType")
    protected String caseType;
    @XmlElement(name = "cidla")
    protected String cidla;
    @XmlElement(name = "client")
    protected Client client;
    @XmlElement(name = "creationDate")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "estimatedCompletionDate")
    protected XMLGregorianCalendar estimatedCompletionDate;
    @XmlElement(name = "initiator")
    protected CreatedBy initiator;
    @XmlElement(name = "productClassification")
    protected String productClassification;
    @XmlElement(name = "reqCount")
    protected Integer reqCount;
    @XmlElement(name = "requestedCompletionDate")
    protected XMLGregorianCalendar requestedCompletionDate;
    @XmlElement(name = "requester")
    protected CreatedBy requester;
    @XmlElement(name = "sourceSystem")
    protected String sourceSystem;
    @XmlElement(name = "specification")
    protected String specification;
    @XmlElement(name = "urgent")
    protected Boolean urgent;

    public ApplicationLinks getApplicationLinks() {
        return applicationLinks;
    }

    public void setApplicationLinks(ApplicationLinks value) {
        this.applicationLinks = value;
    }

    public String getCaseType() {
        return caseType;
    }

    public void setCaseType(String value) {
        this.caseType = value;
    }

    public String getCidla() {
        return cidla;
    }

    public void setCidla(String value) {
        this.cidla = value;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client value) {
        this.client = value;
    }

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public XMLGregorianCalendar getEstimatedCompletionDate() {
        return estimatedCompletionDate;
    }

    public void setEstimatedCompletionDate(XMLGregorianCalendar value) {
        this.estimatedCompletionDate = value;
    }

    public CreatedBy getInitiator() {
        return initiator;
    }

    public void setInitiator(CreatedBy value) {
        this.initiator = value;
    }

    public String getProductClassification() {
        return productClassification;
    }

    public void setProductClassification(String value) {
        this.productClassification = value;
    }

    public Integer getReqCount() {
        return reqCount;
    }

    public void setReqCount(Integer value) {
        this.reqCount = value;
    }

    public XMLGregorianCalendar getRequestedCompletionDate() {
        return requestedCompletionDate;
    }

    public void setRequestedCompletionDate(XMLGregorianCalendar value) {
        this.requestedCompletionDate = value;
    }

    public CreatedBy getRequester() {
        return requester;
    }

    public void setRequester(CreatedBy value) {
        this.requester = value;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String value) {
        this.sourceSystem = value;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String value) {
        this.specification = value;
    }

    public Boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(Boolean value) {
        this.urgent = value;
    }
}
