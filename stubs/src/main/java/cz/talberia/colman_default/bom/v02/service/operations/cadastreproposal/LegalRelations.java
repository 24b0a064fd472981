package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalRelations", propOrder = {"legalRelation"})
public class LegalRelations {

    @XmlElement(name = "legalRelation")
    protected List<LegalRelationChoice> legalRelation;

    public List<LegalRelationChoice> getLegalRelation() {
        if (legalRelation == null) {
            legalRelation = new ArrayList<>();
        }
        return this.legalRelation;
    }
}
