package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssetId", propOrder = {"sourceAssetId", "sourceSystem"})
public class CollateralAssetId {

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
