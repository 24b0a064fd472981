package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemOrderNumber", propOrder = {"itemOrderNumber"})
public class ItemOrderNumber extends RealEstate {

    @XmlElement(name = "itemOrderNumber")
    protected Integer itemOrderNumber;

    public Integer getItemOrderNumber() {
        return itemOrderNumber;
    }

    public void setItemOrderNumber(Integer value) {
        this.itemOrderNumber = value;
    }
}
