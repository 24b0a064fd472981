package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetFeaturesRequest", propOrder = {"acceptTrackedChanges", "barcodeManipulation", "barcodeSettings", "content", "removeComments", "setChangesTracking", "setEditRestriction", "setFormFieldsContentProtection", "setFormFieldsRemoveProtection", "setWatermark", "watermarkSettings"})
public class SetFeaturesRequest {

    @XmlElement(name = "acceptTrackedChanges")
    protected Boolean acceptTrackedChanges;
    @XmlElement(name = "barcodeManipulation")
    protected ENBarcodeOperationType barcodeManipulation;
    @XmlElement(name = "barcodeSettings")
    protected BarcodeSettings barcodeSettings;
    @XmlElement(name = "content")
    protected DocumentContent content;
    @XmlElement(name = "removeComments")
    protected Boolean removeComments;
    @XmlElement(name = "setChangesTracking")
    protected ENChangesTrackingSettings setChangesTracking;
    @XmlElement(name = "setEditRestriction")
    protected ENEditRestrictionType setEditRestriction;
    @XmlElement(name = "setFormFieldsContentProtection")
    protected ENFormFieldsContentProtection setFormFieldsContentProtection;
    @XmlElement(name = "setFormFieldsRemoveProtection")
    protected ENFormFieldsRemoveProtection setFormFieldsRemoveProtection;
    @XmlElement(name = "setWatermark")
    protected ENWatermarkOperationType setWatermark;
    @XmlElement(name = "watermarkSettings")
    protected WatermarkSettings watermarkSettings;

    public Boolean isAcceptTrackedChanges() {
        return acceptTrackedChanges;
    }

    public void setAcceptTrackedChanges(Boolean value) {
        this.acceptTrackedChanges = value;
    }

    public ENBarcodeOperationType getBarcodeManipulation() {
        return barcodeManipulation;
    }

    public void setBarcodeManipulation(ENBarcodeOperationType value) {
        this.barcodeManipulation = value;
    }

    public BarcodeSettings getBarcodeSettings() {
        return barcodeSettings;
    }

    public void setBarcodeSettings(BarcodeSettings value) {
        this.barcodeSettings = value;
    }

    public DocumentContent getContent() {
        return content;
    }

    public void setContent(DocumentContent value) {
        this.content = value;
    }

    public Boolean isRemoveComments() {
        return removeComments;
    }

    public void setRemoveComments(Boolean value) {
        this.removeComments = value;
    }

    public ENChangesTrackingSettings getSetChangesTracking() {
        return setChangesTracking;
    }

    public void setSetChangesTracking(ENChangesTrackingSettings value) {
        this.setChangesTracking = value;
    }

    public ENEditRestrictionType getSetEditRestriction() {
        return setEditRestriction;
    }

    public void setSetEditRestriction(ENEditRestrictionType value) {
        this.setEditRestriction = value;
    }

    public ENFormFieldsContentProtection getSetFormFieldsContentProtection() {
        return setFormFieldsContentProtection;
    }

    public void setSetFormFieldsContentProtection(ENFormFieldsContentProtection value) {
        this.setFormFieldsContentProtection = value;
    }

    public ENFormFieldsRemoveProtection getSetFormFieldsRemoveProtection() {
        return setFormFieldsRemoveProtection;
    }

    public void setSetFormFieldsRemoveProtection(ENFormFieldsRemoveProtection value) {
        this.setFormFieldsRemoveProtection = value;
    }

    public ENWatermarkOperationType getSetWatermark() {
        return setWatermark;
    }

    public void setSetWatermark(ENWatermarkOperationType value) {
        this.setWatermark = value;
    }

    public WatermarkSettings getWatermarkSettings() {
        return watermarkSettings;
    }

    public void setWatermarkSettings(WatermarkSettings value) {
        this.watermarkSettings = value;
    }
}
