/*
 * Builds a model alert container from a service ClientAlerts message, with one model alert per
 * incoming alert. Both convert forms go through createClientAlerts. The one-argument form passes
 * null so that a new container is made, and the two-argument form fills the caller's container.
 * When that container already has a partner, the partner's stored alerts are deleted through
 * PartnerManager and its alert reference is cleared before the new alerts are added. The incoming
 * list therefore replaces the old alerts rather than merging with them. Each new alert is tied to
 * the container's partner.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.ClientAlert;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.ClientAlerts;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

@ModelConverter(
		sourceClass = ClientAlerts.class,
		destinationClass = cz.talberia.colmanejb.partner.ClientAlerts.class)
public class OrganizationServiceClientAlertColmanClientAlert extends AbstractConverter implements InterfaceConverter<ClientAlerts, cz.talberia.colmanejb.partner.ClientAlerts> {

	@Override
	public cz.talberia.colmanejb.partner.ClientAlerts convert(ClientAlerts clientAlerts) {
		return createClientAlerts(clientAlerts, null);
	}

	@Override
	public void convert(ClientAlerts clientAlerts,
			cz.talberia.colmanejb.partner.ClientAlerts colmanClientAlerts) {
		createClientAlerts(clientAlerts, colmanClientAlerts);
	}

	private cz.talberia.colmanejb.partner.ClientAlerts createClientAlerts(
			ClientAlerts clientAlerts, cz.talberia.colmanejb.partner.ClientAlerts parmColmanClientAlerts) {
		// A null argument means convert(ClientAlerts) was called, and a new container is created.
		// Otherwise the caller's container is filled in place and also returned.
		cz.talberia.colmanejb.partner.ClientAlerts colmanClientAlerts = parmColmanClientAlerts==null?new cz.talberia.colmanejb.partner.ClientAlerts(null):parmColmanClientAlerts;
		if (colmanClientAlerts.getPartner()!=null) {
			PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
			partnerManager.deleteClientAlerts(colmanClientAlerts.getPartner());
			colmanClientAlerts.getPartner().setClientAlerts(null);			
		}
		// A null message or a null alert list leaves the container without new alerts; the cleanup
		// above has still run.
		if ((clientAlerts != null) && (clientAlerts.getAlert() != null)) {
			for (ClientAlert clientAlert : clientAlerts.getAlert()) {				
				cz.talberia.colman.model.partner.ClientAlert colmanClientAlert = createClientAlert(clientAlert, null);
				colmanClientAlert.setPartner(colmanClientAlerts.getPartner());
				colmanClientAlerts.getAlerts().add(colmanClientAlert);
			}
		}
		return colmanClientAlerts;
	}

	private cz.talberia.colman.model.partner.ClientAlert createClientAlert(ClientAlert clientAlert, cz.talberia.colman.model.partner.ClientAlert parmColmanClientAlert) {
		cz.talberia.colman.model.partner.ClientAlert colmanClientAlert  = parmColmanClientAlert==null?new cz.talberia.colman.model.partner.ClientAlert():parmColmanClientAlert;
		// State CREATED and the descriptor id are set only on newly created alerts; an alert
		// passed in keeps its own values. The id is "cscollateral/" plus the runtime class's
		// simple name.
		if (parmColmanClientAlert == null) {
			colmanClientAlert.setState(DefaultStateMachine.Status.CREATED.name());
			colmanClientAlert.setBusinessEntityDescriptorId("cscollateral/"+colmanClientAlert.getClass().getSimpleName());
		}
		colmanClientAlert.setActive(clientAlert.isActive());
		colmanClientAlert.setCategory(clientAlert.getCategory());
		colmanClientAlert.setAlertComment(clientAlert.getComment());
		colmanClientAlert.setDirectiveNumber(clientAlert.getDirectiveNumber());
		colmanClientAlert.setDuration(clientAlert.getDuration());
		colmanClientAlert.setDurationUnit(clientAlert.getDurationUnit());
		colmanClientAlert.setExpirationDate(ConverterUtil.toDate(clientAlert.getExpirationDate()));
		if (clientAlert.getMessage() != null) {
			// Messages are capped at 2000 characters. A 2500-character message keeps characters 0
			// to 1999, and one of exactly 2000 is copied whole. A null message leaves the field
			// untouched.
			if (clientAlert.getMessage().length() >= 2000) {
				colmanClientAlert.setMessage(clientAlert.getMessage().substring(0, 2000));
			} else {
				colmanClientAlert.setMessage(clientAlert.getMessage());
			}
		}
		colmanClientAlert.setPriority(clientAlert.getPriority());
		colmanClientAlert.setType(clientAlert.getType());
		colmanClientAlert.setValidFrom(ConverterUtil.toDate(clientAlert.getValidFrom()));
		// A missing creator gives a null createdBy; otherwise only the creator's username is kept.
		colmanClientAlert.setCreatedBy(clientAlert.getCreatedBy()==null?null:clientAlert.getCreatedBy().getUsername());
		colmanClientAlert.setSourceSystemId(clientAlert.getSourceSystemId());
		colmanClientAlert.setSourceSystemRecordId(clientAlert.getSourceSystemRecordId());
		return colmanClientAlert;
	}
}
