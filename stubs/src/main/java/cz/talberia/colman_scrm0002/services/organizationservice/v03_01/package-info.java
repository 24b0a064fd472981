/**
 * JAXB/JAX-WS types of the ESB's CRM organization service contract (services.organizationservice.v03_01), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
