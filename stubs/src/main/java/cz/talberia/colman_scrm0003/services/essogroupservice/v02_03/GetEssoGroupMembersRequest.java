package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import cz.talberia.colman_default.bom.v02.service.Paging;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEssoGroupMembersRequest", propOrder = {"essoGroup", "paging"})
public class GetEssoGroupMembersRequest {

    @XmlElement(name = "essoGroup")
    protected GetEssoMembers essoGroup;
    @XmlElement(name = "paging")
    protected Paging paging;

    public GetEssoMembers getEssoGroup() {
        return essoGroup;
    }

    public void setEssoGroup(GetEssoMembers value) {
        this.essoGroup = value;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging value) {
        this.paging = value;
    }
}
