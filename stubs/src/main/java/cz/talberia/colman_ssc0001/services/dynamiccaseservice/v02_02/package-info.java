/**
 * JAXB/JAX-WS types of the ESB's dynamic case service contract (services.dynamiccaseservice.v02_02), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
