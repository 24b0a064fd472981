package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledgeShareBlock", propOrder = {"item", "pledgeShare"})
public class RealEstatePledgeShareBlock {

    @XmlElement(name = "item")
    protected List<RealEstate> item;
    @XmlElement(name = "pledgeShare")
    protected CSCadastreFraction pledgeShare;

    public List<RealEstate> getItem() {
        if (item == null) {
            item = new ArrayList<>();
        }
        return this.item;
    }

    public CSCadastreFraction getPledgeShare() {
        return pledgeShare;
    }

    public void setPledgeShare(CSCadastreFraction value) {
        this.pledgeShare = value;
    }
}
