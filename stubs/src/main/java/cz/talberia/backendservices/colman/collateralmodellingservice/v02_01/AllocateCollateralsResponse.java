package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AllocateCollateralsResponse", propOrder = {"application", "collateralSheetDocument", "legalCollateralsView", "status", "toBeCollateralsView"})
public class AllocateCollateralsResponse {

    @XmlElement(name = "application")
    protected String application;
    @XmlElement(name = "collateralSheetDocument")
    protected DocumentContent collateralSheetDocument;
    @XmlElement(name = "legalCollateralsView")
    protected CollateralsView legalCollateralsView;
    @XmlElement(name = "status")
    protected Status status;
    @XmlElement(name = "toBeCollateralsView")
    protected CollateralsView toBeCollateralsView;

    public String getApplication() {
        return application;
    }

    public void setApplication(String value) {
        this.application = value;
    }

    public DocumentContent getCollateralSheetDocument() {
        return collateralSheetDocument;
    }

    public void setCollateralSheetDocument(DocumentContent value) {
        this.collateralSheetDocument = value;
    }

    public CollateralsView getLegalCollateralsView() {
        return legalCollateralsView;
    }

    public void setLegalCollateralsView(CollateralsView value) {
        this.legalCollateralsView = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public CollateralsView getToBeCollateralsView() {
        return toBeCollateralsView;
    }

    public void setToBeCollateralsView(CollateralsView value) {
        this.toBeCollateralsView = value;
    }
}
