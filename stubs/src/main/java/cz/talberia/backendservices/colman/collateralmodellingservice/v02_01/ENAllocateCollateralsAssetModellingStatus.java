package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENAllocateCollateralsAssetModellingStatus")
@XmlEnum
public enum ENAllocateCollateralsAssetModellingStatus {

    @XmlEnumValue("CHANGE_APPROVED")
    CHANGE_APPROVED("CHANGE_APPROVED"),
    @XmlEnumValue("CHANGE_FOR_APPROVAL")
    CHANGE_FOR_APPROVAL("CHANGE_FOR_APPROVAL"),
    @XmlEnumValue("CHANGE_PROPOSAL")
    CHANGE_PROPOSAL("CHANGE_PROPOSAL"),
    @XmlEnumValue("EXISTING")
    EXISTING("EXISTING"),
    @XmlEnumValue("NEW_APPROVED")
    NEW_APPROVED("NEW_APPROVED"),
    @XmlEnumValue("NEW_FOR_APPROVAL")
    NEW_FOR_APPROVAL("NEW_FOR_APPROVAL"),
    @XmlEnumValue("NEW_PROPOSAL")
    NEW_PROPOSAL("NEW_PROPOSAL"),
    @XmlEnumValue("RELEASE_APPROVED")
    RELEASE_APPROVED("RELEASE_APPROVED"),
    @XmlEnumValue("RELEASE_FOR_APPROVAL")
    RELEASE_FOR_APPROVAL("RELEASE_FOR_APPROVAL"),
    @XmlEnumValue("RELEASE_PROPOSAL")
    RELEASE_PROPOSAL("RELEASE_PROPOSAL");

    private final String value;

    ENAllocateCollateralsAssetModellingStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENAllocateCollateralsAssetModellingStatus fromValue(String v) {
        for (ENAllocateCollateralsAssetModellingStatus c : ENAllocateCollateralsAssetModellingStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
