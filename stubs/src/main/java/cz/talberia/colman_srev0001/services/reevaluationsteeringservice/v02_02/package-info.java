/**
 * Types of the colman_srev0001 ESB contract (services.reevaluationsteeringservice.v02_02): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
