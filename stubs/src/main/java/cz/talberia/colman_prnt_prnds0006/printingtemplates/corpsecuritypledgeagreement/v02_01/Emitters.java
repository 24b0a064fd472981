package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Emitters", propOrder = {"emitter"})
public class Emitters {

    @XmlElement(name = "emitter")
    protected List<Partner> emitter;

    public List<Partner> getEmitter() {
        if (emitter == null) {
            emitter = new ArrayList<>();
        }
        return this.emitter;
    }
}
