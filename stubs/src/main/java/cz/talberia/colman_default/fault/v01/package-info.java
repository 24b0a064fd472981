/**
 * JAXB/JAX-WS types of the ESB's shared service BOM contract (fault.v01), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_default/fault/v01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_default.fault.v01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
