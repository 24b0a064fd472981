package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENAllocateCollateralsDataProjection")
@XmlEnum
public enum ENAllocateCollateralsDataProjection {

    @XmlEnumValue("BASIC")
    BASIC("BASIC"),
    @XmlEnumValue("FULL")
    FULL("FULL"),
    @XmlEnumValue("NONE")
    NONE("NONE");

    private final String value;

    ENAllocateCollateralsDataProjection(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENAllocateCollateralsDataProjection fromValue(String v) {
        for (ENAllocateCollateralsDataProjection c : ENAllocateCollateralsDataProjection.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
