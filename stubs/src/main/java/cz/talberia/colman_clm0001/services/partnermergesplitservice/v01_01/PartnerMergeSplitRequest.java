package cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartnerMergeSplitRequest", propOrder = {})
public class PartnerMergeSplitRequest {
}
