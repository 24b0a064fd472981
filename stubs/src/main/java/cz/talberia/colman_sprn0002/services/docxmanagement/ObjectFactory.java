package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public BarcodeSettings createBarcodeSettings() {
        return new BarcodeSettings();
    }

    public DocumentContent createDocumentContent() {
        return new DocumentContent();
    }

    public SetFeaturesRequest createSetFeaturesRequest() {
        return new SetFeaturesRequest();
    }

    public WatermarkSettings createWatermarkSettings() {
        return new WatermarkSettings();
    }
}
