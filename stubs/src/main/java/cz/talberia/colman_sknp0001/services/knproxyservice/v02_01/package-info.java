/**
 * Types of the colman_sknp0001 ESB contract (services.knproxyservice.v02_01): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
