/**
 * Types of the ESB contract colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02: JAXB/JAX-WS classes of an outside contract, written from the code's uses (only the
 * members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_prnt_prnds0008/printingtemplates/corpcompanysharepledgeagreement/v02_02", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
