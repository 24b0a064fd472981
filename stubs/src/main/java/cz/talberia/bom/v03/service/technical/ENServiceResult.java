package cz.talberia.bom.v03.service.technical;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENServiceResult")
@XmlEnum
public enum ENServiceResult {

    @XmlEnumValue("OK")
    OK("OK"),
    @XmlEnumValue("WRN")
    WRN("WRN"),
    @XmlEnumValue("ERR")
    ERR("ERR");

    private final String value;

    ENServiceResult(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENServiceResult fromValue(String v) {
        for (ENServiceResult c : ENServiceResult.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
