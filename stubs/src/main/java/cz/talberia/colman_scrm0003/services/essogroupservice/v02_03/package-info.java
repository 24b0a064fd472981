/**
 * JAXB/JAX-WS types of the ESB's CRM ESSO group service contract (services.essogroupservice.v02_03), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
