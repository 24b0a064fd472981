/**
 * JAXB/JAX-WS types of the ESB's shared technical service BOM contract (v03.service.technical), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/bom/v03/service/technical", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.bom.v03.service.technical;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
