package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EssoMembershipType")
@XmlEnum
public enum EssoMembershipType {

    @XmlEnumValue("MEMBER")
    MEMBER("MEMBER"),
    @XmlEnumValue("LEADER")
    LEADER("LEADER");

    private final String value;

    EssoMembershipType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static EssoMembershipType fromValue(String v) {
        for (EssoMembershipType c : EssoMembershipType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
