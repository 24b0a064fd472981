/**
 * Types of the colman_scrm0002 ESB contract (services.organizationservice.v03_01): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
