/**
 * JAXB/JAX-WS types of the ESB's records (file) service contract (services.recordservice.v02_02), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
