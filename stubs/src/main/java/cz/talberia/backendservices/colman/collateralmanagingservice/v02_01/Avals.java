package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Avals", propOrder = {"aval"})
public class Avals {

    @XmlElement(name = "aval")
    protected List<BoeAval> aval;

    public List<BoeAval> getAval() {
        if (aval == null) {
            aval = new ArrayList<>();
        }
        return this.aval;
    }
}
