package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEssoMemberships", propOrder = {"essoMembership"})
public class GetEssoMemberships {

    @XmlElement(name = "essoMembership")
    protected List<GetEssoMembership> essoMembership;

    public List<GetEssoMembership> getEssoMembership() {
        if (essoMembership == null) {
            essoMembership = new ArrayList<>();
        }
        return this.essoMembership;
    }
}
