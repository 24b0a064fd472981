package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEssoGroupMembersResponse", propOrder = {"members", "status"})
public class GetEssoGroupMembersResponse {

    @XmlElement(name = "members")
    protected GetEssoGroupMembers members;
    @XmlElement(name = "status")
    protected Status status;

    public GetEssoGroupMembers getMembers() {
        return members;
    }

    public void setMembers(GetEssoGroupMembers value) {
        this.members = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
