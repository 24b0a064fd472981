package cz.talberia.bom.v03.service.technical;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENBusinessErrorSeverity")
@XmlEnum
public enum ENBusinessErrorSeverity {

    @XmlEnumValue("E")
    E("E"),
    @XmlEnumValue("W")
    W("W"),
    @XmlEnumValue("I")
    I("I");

    private final String value;

    ENBusinessErrorSeverity(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENBusinessErrorSeverity fromValue(String v) {
        for (ENBusinessErrorSeverity c : ENBusinessErrorSeverity.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
