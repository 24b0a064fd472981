package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document", propOrder = {"collateralAssets", "collaterals", "documentIdentification", "insurances", "recordIdentification"})
public class Document {

    @XmlElement(name = "collateralAssets")
    protected CollateralAssets collateralAssets;
    @XmlElement(name = "collaterals")
    protected Collaterals collaterals;
    @XmlElement(name = "documentIdentification")
    protected DocumentIdentification documentIdentification;
    @XmlElement(name = "insurances")
    protected Insurances insurances;
    @XmlElement(name = "recordIdentification")
    protected RecordIdentification recordIdentification;

    public CollateralAssets getCollateralAssets() {
        return collateralAssets;
    }

    public void setCollateralAssets(CollateralAssets value) {
        this.collateralAssets = value;
    }

    public Collaterals getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(Collaterals value) {
        this.collaterals = value;
    }

    public DocumentIdentification getDocumentIdentification() {
        return documentIdentification;
    }

    public void setDocumentIdentification(DocumentIdentification value) {
        this.documentIdentification = value;
    }

    public Insurances getInsurances() {
        return insurances;
    }

    public void setInsurances(Insurances value) {
        this.insurances = value;
    }

    public RecordIdentification getRecordIdentification() {
        return recordIdentification;
    }

    public void setRecordIdentification(RecordIdentification value) {
        this.recordIdentification = value;
    }
}
