/**
 * JAXB/JAX-WS types of the ESB's CRM person alert service contract (services.personalertservice), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0005/services/personalertservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0005.services.personalertservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
