/**
 * JAXB/JAX-WS types of the ESB's CRM organization servicing service contract (services.organizationservicingservice), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
