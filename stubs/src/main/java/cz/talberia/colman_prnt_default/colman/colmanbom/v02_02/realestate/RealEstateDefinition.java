package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateDefinition", propOrder = {})
@XmlSeeAlso({Building.class, BuildingUnit.class, ConstructionRight.class, Lot.class, NonRegistredRealEstate.class})
public class RealEstateDefinition {
}
