/**
 * Types of the colman_default ESB contract (bom.v02.service): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_default/bom/v02/service", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_default.bom.v02.service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
