/*
 * Maps a service email onto the model email entity by setting its state to CREATED and copying the
 * address. The one-argument form creates a new entity and delegates to the two-argument form,
 * which overwrites the state of any entity passed in.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.Email;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

/**
 * Konvertor přiřazuje `Email` data ze služby do modelu `Email`.
 */
@ModelConverter(
		sourceClass = Email.class,
		destinationClass = cz.talberia.colman.model.partner.Email.class
)
public class OrganizationServiceEmailColmanEmailConverter implements InterfaceConverter<Email, cz.talberia.colman.model.partner.Email> {
	
	@Override
	public cz.talberia.colman.model.partner.Email convert (Email parmSrcEmail) {
		cz.talberia.colman.model.partner.Email colmanEmail = new cz.talberia.colman.model.partner.Email();
		this.convert(parmSrcEmail, colmanEmail);
		return colmanEmail;
	}
	
	@Override
	public void convert(Email srcEmail, cz.talberia.colman.model.partner.Email colmanEmail) {
		// The source must not be null. Only the state and the address are written; every other
		// field of the target is left as it was, including the partner and the type set by
		// callers.
		colmanEmail.setState(DefaultStateMachine.Status.CREATED.toString());
		colmanEmail.setEmail(srcEmail.getEmail());
	}
	
}
