/*
 * Turns a person-service Email into the application's Email entity. It copies only the address and
 * marks the entity as created; other fields of the target are left as they are.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman_scrm0001.services.personservice.v02_05.Email;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = Email.class, destinationClass = cz.talberia.colman.model.partner.Email.class)
public class PersonServiceEmailColmanEmailConverter implements InterfaceConverter<Email, cz.talberia.colman.model.partner.Email> {

	@Override
	public cz.talberia.colman.model.partner.Email convert(Email in) {
		cz.talberia.colman.model.partner.Email out = new cz.talberia.colman.model.partner.Email();
		convert(in, out);
		return out;
	}

	@Override
	public void convert(Email in, cz.talberia.colman.model.partner.Email out) {
		// The state text comes from toString of the CREATED status value.
		out.setState(DefaultStateMachine.Status.CREATED.toString());
		out.setEmail(in.getEmail());
	}

}
