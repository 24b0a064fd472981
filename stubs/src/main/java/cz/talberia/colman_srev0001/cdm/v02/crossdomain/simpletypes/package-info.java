/**
 * JAXB/JAX-WS types of the ESB's real estate re-evaluation steering and notification queue services contract (cdm.v02.crossdomain.simpletypes), an outside contract
 * written from the code's uses: only the types and members the code calls.
 */
@XmlSchema(namespace = "http://talberia.cz/colman_srev0001/cdm/v02/crossdomain/simpletypes", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
