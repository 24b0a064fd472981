package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledgeShareBlock", propOrder = {"additionalDescription", "item", "pledgeShare"})
public class RealEstatePledgeShareBlock {

    @XmlElement(name = "additionalDescription")
    protected String additionalDescription;
    @XmlElement(name = "item")
    protected List<ItemOrderNumber> item;
    @XmlElement(name = "pledgeShare")
    protected CSCadastreFraction pledgeShare;

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public void setAdditionalDescription(String value) {
        this.additionalDescription = value;
    }

    public List<ItemOrderNumber> getItem() {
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
