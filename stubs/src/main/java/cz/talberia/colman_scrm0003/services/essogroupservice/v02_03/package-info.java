/**
 * Types of the colman_scrm0003 ESB contract (services.essogroupservice.v02_03): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
