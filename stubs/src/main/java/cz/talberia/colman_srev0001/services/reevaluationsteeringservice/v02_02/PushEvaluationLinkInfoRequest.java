package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PushEvaluationLinkInfoRequest", propOrder = {"action", "assetId", "valuations"})
public class PushEvaluationLinkInfoRequest {

    @XmlElement(name = "action")
    protected ENPushEvaluationLinkInfoAction action;
    @XmlElement(name = "assetId")
    protected String assetId;
    @XmlElement(name = "valuations")
    protected Evaluations valuations;

    public ENPushEvaluationLinkInfoAction getAction() {
        return action;
    }

    public void setAction(ENPushEvaluationLinkInfoAction value) {
        this.action = value;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String value) {
        this.assetId = value;
    }

    public Evaluations getValuations() {
        return valuations;
    }

    public void setValuations(Evaluations value) {
        this.valuations = value;
    }
}
