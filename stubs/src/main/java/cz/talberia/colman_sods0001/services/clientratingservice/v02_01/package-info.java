/**
 * JAXB/JAX-WS types of the ESB's client rating service contract (services.clientratingservice.v02_01), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
