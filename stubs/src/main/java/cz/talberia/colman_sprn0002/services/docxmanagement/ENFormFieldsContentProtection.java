package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENFormFieldsContentProtection")
@XmlEnum
public enum ENFormFieldsContentProtection {

    @XmlEnumValue("NO_ACTION")
    NO_ACTION("NO_ACTION");

    private final String value;

    ENFormFieldsContentProtection(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENFormFieldsContentProtection fromValue(String v) {
        for (ENFormFieldsContentProtection c : ENFormFieldsContentProtection.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
