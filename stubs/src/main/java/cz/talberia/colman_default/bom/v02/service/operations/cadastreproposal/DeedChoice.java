package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeedChoice", propOrder = {"otherDeed", "typedDeed"})
public class DeedChoice {

    @XmlElement(name = "otherDeed")
    protected OtherDeed otherDeed;
    @XmlElement(name = "typedDeed")
    protected TypedDeed typedDeed;

    public OtherDeed getOtherDeed() {
        return otherDeed;
    }

    public void setOtherDeed(OtherDeed value) {
        this.otherDeed = value;
    }

    public TypedDeed getTypedDeed() {
        return typedDeed;
    }

    public void setTypedDeed(TypedDeed value) {
        this.typedDeed = value;
    }
}
