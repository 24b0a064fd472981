/**
 * JAXB/JAX-WS types of the ESB's CRM person servicing service contract (services.personservicingservice), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0007.services.personservicingservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
