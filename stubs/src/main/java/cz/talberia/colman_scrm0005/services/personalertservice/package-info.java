/**
 * Types of the colman_scrm0005 ESB contract (services.personalertservice): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0005/services/personalertservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0005.services.personalertservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
