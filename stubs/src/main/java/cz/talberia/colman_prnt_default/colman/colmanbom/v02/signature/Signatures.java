package cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Signatures", propOrder = {"bankRepresentatives", "segment", "signature"})
public class Signatures {

    @XmlElement(name = "bankRepresentatives")
    protected Integer bankRepresentatives;
    @XmlElement(name = "segment")
    protected String segment;
    @XmlElement(name = "signature")
    protected List<Signature> signature;

    public Integer getBankRepresentatives() {
        return bankRepresentatives;
    }

    public void setBankRepresentatives(Integer value) {
        this.bankRepresentatives = value;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String value) {
        this.segment = value;
    }

    public List<Signature> getSignature() {
        if (signature == null) {
            signature = new ArrayList<>();
        }
        return this.signature;
    }
}
