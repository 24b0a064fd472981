package cz.talberia.colman_clm0003.cdm.v02.crossdomain.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENRealEstateRelationshipType")
@XmlEnum
public enum ENRealEstateRelationshipType {

    @XmlEnumValue("BUILDING_ON_LOT")
    BUILDING_ON_LOT("BUILDING_ON_LOT"),
    @XmlEnumValue("UNIT_IN_BUILDING")
    UNIT_IN_BUILDING("UNIT_IN_BUILDING"),
    @XmlEnumValue("CONSTRUCTION_RIGHT_ON_LOT")
    CONSTRUCTION_RIGHT_ON_LOT("CONSTRUCTION_RIGHT_ON_LOT");

    private final String value;

    ENRealEstateRelationshipType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENRealEstateRelationshipType fromValue(String v) {
        for (ENRealEstateRelationshipType c : ENRealEstateRelationshipType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
