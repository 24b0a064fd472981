/**
 * Types of the colman_scrm0001 ESB contract (services.personservice.v02_05): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
