package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RealEstateRelationshipType")
@XmlEnum
public enum RealEstateRelationshipType {

    @XmlEnumValue("BUILDING_ON_LOT")
    BUILDING_ON_LOT("BUILDING_ON_LOT"),
    @XmlEnumValue("UNIT_IN_BUILDING")
    UNIT_IN_BUILDING("UNIT_IN_BUILDING"),
    @XmlEnumValue("CONSTRUCTION_RIGHT_ON_LOT")
    CONSTRUCTION_RIGHT_ON_LOT("CONSTRUCTION_RIGHT_ON_LOT");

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
