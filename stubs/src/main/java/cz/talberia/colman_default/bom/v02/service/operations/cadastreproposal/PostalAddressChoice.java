package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PostalAddressChoice", propOrder = {"addressForeign", "addressInCR"})
public class PostalAddressChoice {

    @XmlElement(name = "addressForeign")
    protected AddressForeign addressForeign;
    @XmlElement(name = "addressInCR")
    protected AddressInCR addressInCR;

    public AddressForeign getAddressForeign() {
        return addressForeign;
    }

    public void setAddressForeign(AddressForeign value) {
        this.addressForeign = value;
    }

    public AddressInCR getAddressInCR() {
        return addressInCR;
    }

    public void setAddressInCR(AddressInCR value) {
        this.addressInCR = value;
    }
}
