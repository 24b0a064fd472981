package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Members", propOrder = {"member"})
public class Members {

    @XmlElement(name = "member")
    protected String member;

    public String getMember() {
        return member;
    }

    public void setMember(String value) {
        this.member = value;
    }
}
