/**
 * Types of the colman_sdms0001 ESB contract (services.documentservice.v02_05): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
