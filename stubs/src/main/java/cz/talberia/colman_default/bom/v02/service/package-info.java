/**
 * JAXB/JAX-WS types of the ESB's shared service BOM contract (bom.v02.service), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_default/bom/v02/service", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_default.bom.v02.service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
