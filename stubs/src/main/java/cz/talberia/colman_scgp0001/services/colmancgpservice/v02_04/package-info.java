/**
 * JAXB/JAX-WS types of the ESB's loan product position (CGP) service contract (services.colmancgpservice.v02_04), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
