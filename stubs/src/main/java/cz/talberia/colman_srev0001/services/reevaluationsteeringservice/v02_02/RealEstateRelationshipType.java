package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RealEstateRelationshipType")
@XmlEnum
public enum RealEstateRelationshipType {

    @XmlEnumValue("UNKNOWN")
    UNKNOWN("UNKNOWN");

    private final String value;

    RealEstateRelationshipType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static RealEstateRelationshipType fromValue(String v) {
        for (RealEstateRelationshipType c : RealEstateRelationshipType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
