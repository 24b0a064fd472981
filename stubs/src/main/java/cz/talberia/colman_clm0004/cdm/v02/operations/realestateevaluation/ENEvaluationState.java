package cz.talberia.colman_clm0004.cdm.v02.operations.realestateevaluation;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENEvaluationState")
@XmlEnum
public enum ENEvaluationState {

    @XmlEnumValue("CAN")
    CAN("CAN"),
    @XmlEnumValue("REM")
    REM("REM"),
    @XmlEnumValue("SKIP")
    SKIP("SKIP"),
    @XmlEnumValue("VFE")
    VFE("VFE"),
    @XmlEnumValue("VFS")
    VFS("VFS"),
    @XmlEnumValue("ERE")
    ERE("ERE");

    private final String value;

    ENEvaluationState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENEvaluationState fromValue(String v) {
        for (ENEvaluationState c : ENEvaluationState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
