package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENWatermarkOperationType")
@XmlEnum
public enum ENWatermarkOperationType {

    @XmlEnumValue("NO_ACTION")
    NO_ACTION("NO_ACTION"),
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON");

    private final String value;

    ENWatermarkOperationType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENWatermarkOperationType fromValue(String v) {
        for (ENWatermarkOperationType c : ENWatermarkOperationType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
