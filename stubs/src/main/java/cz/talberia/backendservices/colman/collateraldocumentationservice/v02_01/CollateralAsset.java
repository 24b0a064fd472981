package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAsset", propOrder = {"sourceAssetId", "sourceSystem"})
public class CollateralAsset {

    @XmlElement(name = "sourceAssetId")
    protected String sourceAssetId;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;

    public String getSourceAssetId() {
        return sourceAssetId;
    }

    public void setSourceAssetId(String value) {
        this.sourceAssetId = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }
}
