package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENPushEvaluationLinkInfoAction")
@XmlEnum
public enum ENPushEvaluationLinkInfoAction {

    @XmlEnumValue("L")
    L("L"),
    @XmlEnumValue("U")
    U("U");

    private final String value;

    ENPushEvaluationLinkInfoAction(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENPushEvaluationLinkInfoAction fromValue(String v) {
        for (ENPushEvaluationLinkInfoAction c : ENPushEvaluationLinkInfoAction.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
