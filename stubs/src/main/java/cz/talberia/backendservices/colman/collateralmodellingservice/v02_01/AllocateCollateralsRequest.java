package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AllocateCollateralsRequest", propOrder = {"application", "clients", "collateralClasses", "collateralSheetDocumentLanguage", "computeLegalStructure", "computeToBeModel", "createToBeModel", "dataAttributesProjection", "generateCollateralSheetDocument", "loans", "proposeToBeModel", "requestUuid", "storedRequestUuid"})
public class AllocateCollateralsRequest {

    @XmlElement(name = "application")
    protected Application application;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "collateralClasses")
    protected ResponseFilterCollateralClasses collateralClasses;
    @XmlElement(name = "collateralSheetDocumentLanguage")
    protected String collateralSheetDocumentLanguage;
    @XmlElement(name = "computeLegalStructure")
    protected Boolean computeLegalStructure;
    @XmlElement(name = "computeToBeModel")
    protected Boolean computeToBeModel;
    @XmlElement(name = "createToBeModel")
    protected Boolean createToBeModel;
    @XmlElement(name = "dataAttributesProjection")
    protected ENAllocateCollateralsDataProjection dataAttributesProjection;
    @XmlElement(name = "generateCollateralSheetDocument")
    protected Boolean generateCollateralSheetDocument;
    @XmlElement(name = "loans")
    protected RequestLoans loans;
    @XmlElement(name = "proposeToBeModel")
    protected Boolean proposeToBeModel;
    @XmlElement(name = "requestUuid")
    protected String requestUuid;
    @XmlElement(name = "storedRequestUuid")
    protected String storedRequestUuid;

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application value) {
        this.application = value;
    }

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients value) {
        this.clients = value;
    }

    public ResponseFilterCollateralClasses getCollateralClasses() {
        return collateralClasses;
    }

    public void setCollateralClasses(ResponseFilterCollateralClasses value) {
        this.collateralClasses = value;
    }

    public String getCollateralSheetDocumentLanguage() {
        return collateralSheetDocumentLanguage;
    }

    public void setCollateralSheetDocumentLanguage(String value) {
        this.collateralSheetDocumentLanguage = value;
    }

    public Boolean isComputeLegalStructure() {
        return computeLegalStructure;
    }

    public void setComputeLegalStructure(Boolean value) {
        this.computeLegalStructure = value;
    }

    public Boolean isComputeToBeModel() {
        return computeToBeModel;
    }

    public void setComputeToBeModel(Boolean value) {
        this.computeToBeModel = value;
    }

    public Boolean isCreateToBeModel() {
        return createToBeModel;
    }

    public void setCreateToBeModel(Boolean value) {
        this.createToBeModel = value;
    }

    public ENAllocateCollateralsDataProjection getDataAttributesProjection() {
        return dataAttributesProjection;
    }

    public void setDataAttributesProjection(ENAllocateCollateralsDataProjection value) {
        this.dataAttributesProjection = value;
    }

    public Boolean isGenerateCollateralSheetDocument() {
        return generateCollateralSheetDocument;
    }

    public void setGenerateCollateralSheetDocument(Boolean value) {
        this.generateCollateralSheetDocument = value;
    }

    public RequestLoans getLoans() {
        return loans;
    }

    public void setLoans(RequestLoans value) {
        this.loans = value;
    }

    public Boolean isProposeToBeModel() {
        return proposeToBeModel;
    }

    public void setProposeToBeModel(Boolean value) {
        this.proposeToBeModel = value;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public void setRequestUuid(String value) {
        this.requestUuid = value;
    }

    public String getStoredRequestUuid() {
        return storedRequestUuid;
    }

    public void setStoredRequestUuid(String value) {
        this.storedRequestUuid = value;
    }
}
