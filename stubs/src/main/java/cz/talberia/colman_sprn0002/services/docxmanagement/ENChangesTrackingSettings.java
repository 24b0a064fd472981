package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENChangesTrackingSettings")
@XmlEnum
public enum ENChangesTrackingSettings {

    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON");

    private final String value;

    ENChangesTrackingSettings(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENChangesTrackingSettings fromValue(String v) {
        for (ENChangesTrackingSettings c : ENChangesTrackingSettings.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
