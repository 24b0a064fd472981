package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENCadastreLotType")
@XmlEnum
public enum ENCadastreLotType {

    @XmlEnumValue("KN")
    KN("KN"),
    @XmlEnumValue("ZE")
    ZE("ZE");

    private final String value;

    ENCadastreLotType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENCadastreLotType fromValue(String v) {
        for (ENCadastreLotType c : ENCadastreLotType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
