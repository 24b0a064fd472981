package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PreviousAgreement", propOrder = {})
public class PreviousAgreement {
}
