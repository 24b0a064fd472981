package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import cz.talberia.colman_sknp0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateDetailWithShare", propOrder = {"coownershipShare", "realEstateId"})
public class RealEstateDetailWithShare {

    @XmlElement(name = "coownershipShare")
    protected CSCadastreFraction coownershipShare;
    @XmlElement(name = "realEstateId")
    protected RealEstateId realEstateId;

    public CSCadastreFraction getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(CSCadastreFraction value) {
        this.coownershipShare = value;
    }

    public RealEstateId getRealEstateId() {
        return realEstateId;
    }

    public void setRealEstateId(RealEstateId value) {
        this.realEstateId = value;
    }
}
