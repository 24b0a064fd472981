package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalRelationChoice", propOrder = {"collateralRight", "legalRelationDelete", "typedLegalRelation"})
public class LegalRelationChoice {

    @XmlElement(name = "collateralRight")
    protected CollateralRight collateralRight;
    @XmlElement(name = "legalRelationDelete")
    protected LegalRelationDelete legalRelationDelete;
    @XmlElement(name = "typedLegalRelation")
    protected TypedLegalRelation typedLegalRelation;

    public CollateralRight getCollateralRight() {
        return collateralRight;
    }

    public void setCollateralRight(CollateralRight value) {
        this.collateralRight = value;
    }

    public LegalRelationDelete getLegalRelationDelete() {
        return legalRelationDelete;
    }

    public void setLegalRelationDelete(LegalRelationDelete value) {
        this.legalRelationDelete = value;
    }

    public TypedLegalRelation getTypedLegalRelation() {
        return typedLegalRelation;
    }

    public void setTypedLegalRelation(TypedLegalRelation value) {
        this.typedLegalRelation = value;
    }
}
