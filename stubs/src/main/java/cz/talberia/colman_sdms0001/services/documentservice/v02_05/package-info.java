/**
 * JAXB/JAX-WS types of the ESB's document management service contract (services.documentservice.v02_05), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
