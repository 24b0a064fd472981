/**
 * Types of the colman_siam0001 ESB contract (services.iamservice.v02_05): JAXB/JAX-WS classes of an outside
 * contract, written from the code's uses (only the members it calls).
 */
@XmlSchema(namespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
