package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENLCDRequestType")
@XmlEnum
public enum ENLCDRequestType {

    @XmlEnumValue("REQ_COLLATERAL_AGREEMENT")
    REQ_COLLATERAL_AGREEMENT("REQ_COLLATERAL_AGREEMENT"),
    @XmlEnumValue("REQ_NOTE_FINALIZATION")
    REQ_NOTE_FINALIZATION("REQ_NOTE_FINALIZATION"),
    @XmlEnumValue("REQ_OTHER_AGREEMENT")
    REQ_OTHER_AGREEMENT("REQ_OTHER_AGREEMENT"),
    @XmlEnumValue("REQ_RELEASE_DOC")
    REQ_RELEASE_DOC("REQ_RELEASE_DOC");

    private final String value;

    ENLCDRequestType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENLCDRequestType fromValue(String v) {
        for (ENLCDRequestType c : ENLCDRequestType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
