/**
 * Types of the colman_scgp0001 ESB contract (services.colmancgpservice.v02_04): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
