package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENPledgeProposalPartyRole")
@XmlEnum
public enum ENPledgeProposalPartyRole {

    @XmlEnumValue("PARTICIPANT")
    PARTICIPANT("PARTICIPANT"),
    @XmlEnumValue("PLEDGER")
    PLEDGER("PLEDGER");

    private final String value;

    ENPledgeProposalPartyRole(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENPledgeProposalPartyRole fromValue(String v) {
        for (ENPledgeProposalPartyRole c : ENPledgeProposalPartyRole.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
