package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENLanguage")
@XmlEnum
public enum ENLanguage {

    @XmlEnumValue("CZ")
    CZ("CZ");

    private final String value;

    ENLanguage(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENLanguage fromValue(String v) {
        for (ENLanguage c : ENLanguage.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
