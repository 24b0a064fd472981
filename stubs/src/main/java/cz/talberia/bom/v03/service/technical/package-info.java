/**
 * Types of the bom ESB contract (v03.service.technical): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/bom/v03/service/technical", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.bom.v03.service.technical;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
