package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRights", propOrder = {"constructionRight"})
public class ConstructionRights {

    @XmlElement(name = "constructionRight")
    protected List<ConstructionRight> constructionRight;

    public List<ConstructionRight> getConstructionRight() {
        if (constructionRight == null) {
            constructionRight = new ArrayList<>();
        }
        return this.constructionRight;
    }
}
