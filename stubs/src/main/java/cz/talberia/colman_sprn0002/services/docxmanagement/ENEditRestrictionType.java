package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENEditRestrictionType")
@XmlEnum
public enum ENEditRestrictionType {

    @XmlEnumValue("FORM_FIELDS")
    FORM_FIELDS("FORM_FIELDS"),
    @XmlEnumValue("TRACKED_CHANGES")
    TRACKED_CHANGES("TRACKED_CHANGES");

    private final String value;

    ENEditRestrictionType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENEditRestrictionType fromValue(String v) {
        for (ENEditRestrictionType c : ENEditRestrictionType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
