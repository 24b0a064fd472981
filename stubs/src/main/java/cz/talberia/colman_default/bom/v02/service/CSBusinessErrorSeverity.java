package cz.talberia.colman_default.bom.v02.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CSBusinessErrorSeverity")
@XmlEnum
public enum CSBusinessErrorSeverity {

    @XmlEnumValue("E")
    E("E"),
    @XmlEnumValue("W")
    W("W"),
    @XmlEnumValue("I")
    I("I");

    private final String value;

    CSBusinessErrorSeverity(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static CSBusinessErrorSeverity fromValue(String v) {
        for (CSBusinessErrorSeverity c : CSBusinessErrorSeverity.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
