package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENBarcodeOperationType")
@XmlEnum
public enum ENBarcodeOperationType {

    @XmlEnumValue("ADD_OR_REPLACE")
    ADD_OR_REPLACE("ADD_OR_REPLACE"),
    @XmlEnumValue("NO_ACTION")
    NO_ACTION("NO_ACTION"),
    @XmlEnumValue("REMOVE")
    REMOVE("REMOVE");

    private final String value;

    ENBarcodeOperationType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENBarcodeOperationType fromValue(String v) {
        for (ENBarcodeOperationType c : ENBarcodeOperationType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
