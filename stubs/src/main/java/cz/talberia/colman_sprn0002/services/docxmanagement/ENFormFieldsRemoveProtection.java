package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENFormFieldsRemoveProtection")
@XmlEnum
public enum ENFormFieldsRemoveProtection {

    @XmlEnumValue("NO_ACTION")
    NO_ACTION("NO_ACTION");

    private final String value;

    ENFormFieldsRemoveProtection(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENFormFieldsRemoveProtection fromValue(String v) {
        for (ENFormFieldsRemoveProtection c : ENFormFieldsRemoveProtection.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
