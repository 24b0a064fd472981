package cz.talberia.colman_clm0004.cdm.v02.crossdomain.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENModelState")
@XmlEnum
public enum ENModelState {

    @XmlEnumValue("ACT")
    ACT("ACT");

    private final String value;

    ENModelState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENModelState fromValue(String v) {
        for (ENModelState c : ENModelState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
