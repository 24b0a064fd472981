/**
 * JAXB/JAX-WS types of the ESB's shared service BOM contract (bom.service), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_default/bom/service", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_default.bom.service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
