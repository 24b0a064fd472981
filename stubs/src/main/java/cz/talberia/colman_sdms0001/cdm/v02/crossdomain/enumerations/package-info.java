/**
 * JAXB/JAX-WS types of the ESB's document management service contract (cdm.v02.crossdomain.enumerations), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sdms0001/cdm/v02/crossdomain/enumerations", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sdms0001.cdm.v02.crossdomain.enumerations;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
