/*
 * JAXB enum. fromValue matches the exact case and throws IllegalArgumentException on null or
 * unknown text.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "State")
@XmlEnum
public enum State {

    @XmlEnumValue("CAN")
    CAN("CAN"),
    @XmlEnumValue("ERE")
    ERE("ERE"),
    @XmlEnumValue("REM")
    REM("REM"),
    @XmlEnumValue("SKIP")
    SKIP("SKIP"),
    @XmlEnumValue("VFE")
    VFE("VFE"),
    @XmlEnumValue("VFS")
    VFS("VFS");

    private final String value;

    State(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static State fromValue(String v) {
        for (State c : State.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
