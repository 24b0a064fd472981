/**
 * Types of the colman_siam0002 ESB contract (bom.v02.service.steering.party): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_siam0002/bom/v02/service/steering/party", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_siam0002.bom.v02.service.steering.party;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
