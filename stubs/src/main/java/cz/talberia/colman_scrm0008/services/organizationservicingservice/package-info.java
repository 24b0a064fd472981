/**
 * Types of the colman_scrm0008 ESB contract (services.organizationservicingservice): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
