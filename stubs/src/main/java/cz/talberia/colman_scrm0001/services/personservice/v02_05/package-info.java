/**
 * JAXB/JAX-WS types of the ESB's CRM person service contract (services.personservice.v02_05), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
