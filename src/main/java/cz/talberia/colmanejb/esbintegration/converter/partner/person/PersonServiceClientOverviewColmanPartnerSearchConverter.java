/*
 * Turns a ClientOverview search hit into a PartnerSearch row that points at the Person class. The
 * row gets a readable description built from surname, forename and personal id, plus the name
 * fields and the cluid.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientOverview;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = ClientOverview.class, destinationClass = PartnerSearch.class)
public class PersonServiceClientOverviewColmanPartnerSearchConverter extends AbstractConverter implements InterfaceConverter<ClientOverview, PartnerSearch> {

	@Override
	public PartnerSearch convert(ClientOverview source) {
		PartnerSearch out = new PartnerSearch();
		convert(source, out);
		return out;
	}

	@Override
	public void convert(ClientOverview source, PartnerSearch result) {
		result.setState(DefaultStateMachine.Status.CREATED.name());
		// Separators go only between values that are present. Surname "Novak", forename "Jan" and
		// id "X1" give "Novak Jan - X1"; forename and id alone give "Jan - X1"; nothing present
		// gives an empty string.
		StringBuffer description = new StringBuffer();
		if (null != source.getSurname()) {
			description.append(source.getSurname());
		}
		if (null != source.getForename()) {
			if (description.length() > 0) {
				description.append(" ");
			}
			description.append(source.getForename());
		}
		if (null != source.getPersonalId()) {
			if (description.length() > 0) {
				description.append(" - ");
			}
			description.append(source.getPersonalId());
		}
		result.setDescription(description.toString());
		// The personal id also serves as the birth number of the search row.
		result.setBirthNumber(source.getPersonalId());
		// Set target class
		result.setColmanTargetClass(Person.class);

		// The cluid is set only when the roles and their client entry are both present.
		if (source.getRoles() != null && source.getRoles().getClient() != null) {
			result.setCluid(source.getRoles().getClient().getCluid());
		}

		result.setForename(source.getForename());
		result.setSurname(source.getSurname());
		result.setMaidenName(source.getMaidenName());

	}

}
