package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENVersionControl")
@XmlEnum
public enum ENVersionControl {

    @XmlEnumValue("MAJOR")
    MAJOR("MAJOR");

    private final String value;

    ENVersionControl(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENVersionControl fromValue(String v) {
        for (ENVersionControl c : ENVersionControl.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
