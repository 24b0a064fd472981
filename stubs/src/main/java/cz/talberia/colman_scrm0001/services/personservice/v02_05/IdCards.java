package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdCards", propOrder = {"primaryIdCard"})
public class IdCards {

    @XmlElement(name = "primaryIdCard")
    protected IdCard primaryIdCard;

    public IdCard getPrimaryIdCard() {
        return primaryIdCard;
    }

    public void setPrimaryIdCard(IdCard value) {
        this.primaryIdCard = value;
    }
}
