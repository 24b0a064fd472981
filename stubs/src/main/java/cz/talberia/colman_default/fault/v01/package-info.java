/**
 * Types of the colman_default ESB contract (fault.v01): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_default/fault/v01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_default.fault.v01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
