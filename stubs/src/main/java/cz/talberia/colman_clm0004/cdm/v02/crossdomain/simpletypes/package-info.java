/**
 * JAXB/JAX-WS types of the ESB's common data model (code lists, simple types, evaluation states) contract (cdm.v02.crossdomain.simpletypes), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_clm0004/cdm/v02/crossdomain/simpletypes", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
