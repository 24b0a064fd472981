/*
 * Turns a Positions message into the ClientServicing model. Each incoming position becomes a
 * CRMPosition linked back to the servicing object, and each employee of that position becomes a
 * CSEmployee linked back to its position. The one-argument convert starts from an empty
 * ClientServicing, while the two-argument form appends to the lists of the object it is given.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman_scrm0007.services.personservicingservice.CSEmployee;
import cz.talberia.colman_scrm0007.services.personservicingservice.Position;
import cz.talberia.colman_scrm0007.services.personservicingservice.Positions;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import java.util.List;

@ModelConverter(sourceClass = Positions.class, destinationClass = ClientServicing.class)
public class PersonBusinessTeamConverter extends AbstractConverter implements InterfaceConverter<Positions, ClientServicing> {

	public ClientServicing convert(Positions in) {
		ClientServicing out = new ClientServicing();
		convert(in, out);
		return out;
	}

	/**
	 * Null positions or a null position list leave the target unchanged; entries already in its
	 * position list are kept, not cleared.
	 */
	public void convert(Positions positions, ClientServicing colmanClientServicing) {
		if (positions != null && positions.getPosition() != null) {
			setPositions(positions.getPosition(), colmanClientServicing);
		}
	}

	private void setPositions(List<Position> postionList, ClientServicing colmanClientServicing) {
		for (Position position : postionList) {
			CRMPosition p = new CRMPosition();
			p.setClientServicing(colmanClientServicing);
			p.setPositionId(position.getPositionId());
			p.setPrimary(position.isPrimary());
			p.setPositionName(position.getPositionName());
			// The org unit id is copied only when an org unit is present, so a position without
			// one keeps its default org unit id.
			if (position.getOrgUnit() != null) {
				p.setOrgUnitId(position.getOrgUnit().getOrgUnitId());

			}
			colmanClientServicing.getPositions().add(p);
			setCSEmployee(position, p);

		}

	}

	private void setCSEmployee(Position position, CRMPosition p) {
		if (position.getEmployees() != null && position.getEmployees().getEmployee() != null) {
			for (CSEmployee employee : position.getEmployees().getEmployee()) {
				cz.talberia.colman.model.partner.CSEmployee e = new cz.talberia.colman.model.partner.CSEmployee();
				e.setPosition(p);
				p.getEmployees().add(e);
				// The employee number is turned into text, e.g. 12345 becomes "12345".
				e.setEmployeeNumber(String.valueOf(employee.getEmployeeNumber()));				
				e.setFirstname(employee.getFirstname());
				e.setLastname(employee.getLastname());
				e.setPrimary(employee.isPrimary());
				// Usernames are stored in lower case, e.g. "JNovak" becomes "jnovak"; a missing
				// user or username yields an empty string rather than null.
				if (employee.getUser() != null && employee.getUser().getUsername() != null) {
					e.setUsername(employee.getUser().getUsername().toLowerCase());
				} else {
					e.setUsername("");
				}
				
			}
		}

	}
}
