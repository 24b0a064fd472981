package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENOperationType")
@XmlEnum
public enum ENOperationType {

    @XmlEnumValue("FHC")
    FHC("FHC"),
    @XmlEnumValue("INC")
    INC("INC");

    private final String value;

    ENOperationType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENOperationType fromValue(String v) {
        for (ENOperationType c : ENOperationType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
