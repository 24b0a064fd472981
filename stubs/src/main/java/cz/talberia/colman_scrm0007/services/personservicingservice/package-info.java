/**
 * Types of the colman_scrm0007 ESB contract (services.personservicingservice): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0007.services.personservicingservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
