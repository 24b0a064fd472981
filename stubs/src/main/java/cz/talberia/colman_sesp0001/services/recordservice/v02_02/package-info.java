/**
 * Types of the colman_sesp0001 ESB contract (services.recordservice.v02_02): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
