package cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmusCasesList", propOrder = {"emusCase"})
public class EmusCasesList {

    @XmlElement(name = "emusCase")
    protected List<EmusCaseDetail> emusCase;

    public List<EmusCaseDetail> getEmusCase() {
        if (emusCase == null) {
            emusCase = new ArrayList<>();
        }
        return this.emusCase;
    }
}
