/**
 * Types of the ESB contract colman_sprn0002.services.docxmanagement: JAXB/JAX-WS classes of an outside contract, written from the code's uses (only the
 * members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
