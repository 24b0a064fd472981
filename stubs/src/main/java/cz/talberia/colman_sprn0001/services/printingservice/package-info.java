/**
 * Types of the ESB contract colman_sprn0001.services.printingservice: JAXB/JAX-WS classes of an outside contract, written from the code's uses (only the
 * members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sprn0001/services/printingservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sprn0001.services.printingservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
