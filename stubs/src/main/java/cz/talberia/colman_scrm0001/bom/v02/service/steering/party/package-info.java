/**
 * JAXB/JAX-WS types of the ESB's CRM person service contract (bom.v02.service.steering.party), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0001/bom/v02/service/steering/party", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0001.bom.v02.service.steering.party;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
