package cz.talberia.colman_scrm0005.services.personalertservice;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmusCases", propOrder = {"emusCase"})
public class EmusCases {

    @XmlElement(name = "emusCase")
    protected List<EmusCase> emusCase;

    public List<EmusCase> getEmusCase() {
        if (emusCase == null) {
            emusCase = new ArrayList<>();
        }
        return this.emusCase;
    }
}
