/**
 * JAXB/JAX-WS types of the ESB's cadastre (KN) proxy service contract (cdm.v02.crossdomain.simpletypes), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_sknp0001/cdm/v02/crossdomain/simpletypes", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_sknp0001.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
