/*
 * Copies the personal data of a ClientOverview onto a PersonOverview and marks it as created. The
 * one-argument form fills a new object; the two-argument form fills one supplied by the caller.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientOverview;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

@ModelConverter(sourceClass = ClientOverview.class, destinationClass = PersonOverview.class)
public class PersonServiceClientOverviewColmanPersonOverviewConverter implements InterfaceConverter<ClientOverview, PersonOverview> {

	public PersonOverview convert(ClientOverview clientOverview) {
		PersonOverview personOverview = new PersonOverview();
		convert(clientOverview, personOverview);
		return personOverview;
	}

	public void convert(ClientOverview clientOverview, PersonOverview personOverview) {
		// The state is always set to the literal "CREATED", whatever the target held before.
		personOverview.setState("CREATED");
		personOverview.setAdditionalDegree(clientOverview.getAdditionalDegree());
		personOverview.setBirthCountry(clientOverview.getBirthCountry());
		// A birth date goes through GregorianCalendar to java.util.Date; a missing one clears the
		// field.
		personOverview.setBirthDate(clientOverview.getBirthDate() != null ? clientOverview.getBirthDate().toGregorianCalendar().getTime() : null);
		personOverview.setBirthPlace(clientOverview.getBirthPlace());
		personOverview.setDegree(clientOverview.getDegree());
		personOverview.setForename(clientOverview.getForename());
		personOverview.setSurname(clientOverview.getSurname());
		personOverview.setMaidenName(clientOverview.getMaidenName());
		personOverview.setPersonalId(clientOverview.getPersonalId());
		// Without roles or a client role, the cluid keeps its previous value rather than being
		// cleared.
		if (clientOverview.getRoles() != null && clientOverview.getRoles().getClient() != null) {
			personOverview.setCluid(clientOverview.getRoles().getClient().getCluid());
		}
	}

}
