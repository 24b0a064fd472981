/*
 * Turns a service list of organization positions into a client-servicing model. Each position
 * becomes a CRMPosition attached to the target, and each employee of a position becomes a model
 * employee attached to that position. The one-argument convert creates an empty target and
 * delegates to the two-argument form. That form does nothing when the source or its position list
 * is null. Links are set both ways, from child to parent and from the parent's collection to the
 * child, so the resulting graph can be walked from either end.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.CSEmployee;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.Position;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.Positions;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import java.util.List;

/**
 * Method converts cscollateral organization {@link Positions} to
 * {@link ClientServicing}
 *
 */
@ModelConverter(
		sourceClass = Positions.class,
		destinationClass = ClientServicing.class)
public class OrganizationBusinessTeamConverter extends AbstractConverter implements
		InterfaceConverter<Positions, ClientServicing> {

	@Override
	public ClientServicing convert(Positions parmSourceCscollaParty) {
		ClientServicing colmanClientServicing = new ClientServicing();
		this.convert(parmSourceCscollaParty, colmanClientServicing);
		return colmanClientServicing;
	}
	
	@Override
	public void convert(Positions parmSourceCscollaParty,
			ClientServicing parmConvertedObject) {
		// A null source or a null position list leaves the target unchanged.
		if ((parmSourceCscollaParty != null) && (parmSourceCscollaParty.getPosition() != null)) {
			List<Position> positions = parmSourceCscollaParty.getPosition();
			this.setPositions(positions, parmConvertedObject);
		}
	}

	private void setPositions(List<Position> positions, ClientServicing colmanClientServicing) {
		for (Position position : positions) {
			CRMPosition crmPosition = new CRMPosition();
			crmPosition.setClientServicing(colmanClientServicing);
			crmPosition.setPositionId(position.getPositionId());
			crmPosition.setPrimary(position.isPrimary());
			crmPosition.setPositionName(position.getPositionName());
			// The org unit id is copied only when an org unit is present; otherwise it stays
			// unset.
			if (position.getOrgUnit()!=null) {
				crmPosition.setOrgUnitId(position.getOrgUnit().getOrgUnitId());	
			}
			// New positions are appended to whatever positions the target already holds, and
			// nothing is removed first. Converting the same source into the same target twice
			// therefore gives each position twice.
			colmanClientServicing.getPositions().add(crmPosition);
			this.setCSEmployee(position, crmPosition);
		}
	}

	private void setCSEmployee(Position position, CRMPosition crmPosition) {
	   // A missing employees block or a null employee list leaves the position without employees.
	   if ((position.getEmployees()!=null) && (position.getEmployees().getEmployee()!=null)) {
	         for (CSEmployee employee: position.getEmployees().getEmployee()) {
	                 cz.talberia.colman.model.partner.CSEmployee csEmployee = new cz.talberia.colman.model.partner.CSEmployee();
	                 csEmployee.setPosition(crmPosition);
	                 crmPosition.getEmployees().add(csEmployee);
	                 csEmployee.setEmployeeNumber(String.valueOf(employee.getEmployeeNumber()));
	                 csEmployee.setFirstname(employee.getFirstname());
	                 csEmployee.setLastname(employee.getLastname());
	                 csEmployee.setPrimary(employee.isPrimary());
	                 // Usernames are lowercased, so "ABC" becomes "abc". A missing user or a null
	                 // username gives an empty string rather than null.
	                 if ((employee.getUser()!=null) && (employee.getUser().getUsername()!=null)) {
	                         csEmployee.setUsername(employee.getUser().getUsername().toLowerCase());   
	                 }else {
	                         csEmployee.setUsername("");
	                 }
	         }
		}


	}

}
