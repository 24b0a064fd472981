package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateDetailsWithShare", propOrder = {"realEstateDetailWithShare"})
public class RealEstateDetailsWithShare {

    @XmlElement(name = "realEstateDetailWithShare")
    protected List<RealEstateDetailWithShare> realEstateDetailWithShare;

    public List<RealEstateDetailWithShare> getRealEstateDetailWithShare() {
        if (realEstateDetailWithShare == null) {
            realEstateDetailWithShare = new ArrayList<>();
        }
        return this.realEstateDetailWithShare;
    }
}
