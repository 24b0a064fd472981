package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Deeds", propOrder = {"deed"})
public class Deeds {

    @XmlElement(name = "deed")
    protected List<DeedChoice> deed;

    public List<DeedChoice> getDeed() {
        if (deed == null) {
            deed = new ArrayList<>();
        }
        return this.deed;
    }
}
