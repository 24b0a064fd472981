package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEssoGroupMembers", propOrder = {"member"})
public class GetEssoGroupMembers {

    @XmlElement(name = "member")
    protected List<MemberIdentification> member;

    public List<MemberIdentification> getMember() {
        if (member == null) {
            member = new ArrayList<>();
        }
        return this.member;
    }
}
