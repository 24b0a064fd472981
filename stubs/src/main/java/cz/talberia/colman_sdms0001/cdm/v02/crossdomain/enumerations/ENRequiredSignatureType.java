package cz.talberia.colman_sdms0001.cdm.v02.crossdomain.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENRequiredSignatureType")
@XmlEnum
public enum ENRequiredSignatureType {

    @XmlEnumValue("NA")
    NA("NA");

    private final String value;

    ENRequiredSignatureType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENRequiredSignatureType fromValue(String v) {
        for (ENRequiredSignatureType c : ENRequiredSignatureType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
