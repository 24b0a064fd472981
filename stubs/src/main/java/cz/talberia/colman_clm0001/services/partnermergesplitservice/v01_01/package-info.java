/**
 * Types of the ESB contract colman_clm0001.services.partnermergesplitservice.v01_01: JAXB/JAX-WS classes of an outside contract, written from the code's uses (only the
 * members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_clm0001/services/partnermergesplitservice/v01_01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
