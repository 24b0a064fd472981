package cz.talberia.colman_default.bom.v01.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CSServiceResult")
@XmlEnum
public enum CSServiceResult {

    @XmlEnumValue("OK")
    OK("OK"),
    @XmlEnumValue("WRN")
    WRN("WRN"),
    @XmlEnumValue("ERR")
    ERR("ERR");

    private final String value;

    CSServiceResult(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static CSServiceResult fromValue(String v) {
        for (CSServiceResult c : CSServiceResult.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
