/**
 * JAXB/JAX-WS types of the ESB's common data model (code lists and simple types) contract (cdm.v02.crossdomain.enumerations), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_clm0003/cdm/v02/crossdomain/enumerations", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_clm0003.cdm.v02.crossdomain.enumerations;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
