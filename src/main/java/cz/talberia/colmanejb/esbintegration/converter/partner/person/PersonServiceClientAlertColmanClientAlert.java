/*
 * Converts an incoming ClientAlerts message into the application's ClientAlerts holder. Both
 * convert forms go through createClientAlerts. When the holder has a partner, that partner's
 * stored alerts are first deleted through PartnerManager and its alert reference is cleared. Each
 * incoming alert is then built by createClientAlert and attached to the holder and its partner.
 * Each alert is built as a new entity; createClientAlert can fill an existing one, but this class
 * never passes one.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman_scrm0005.services.personalertservice.ClientAlert;
import cz.talberia.colman_scrm0005.services.personalertservice.ClientAlerts;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

@ModelConverter(sourceClass = ClientAlerts.class, destinationClass = cz.talberia.colmanejb.partner.ClientAlerts.class)
public class PersonServiceClientAlertColmanClientAlert extends AbstractConverter implements InterfaceConverter<ClientAlerts, cz.talberia.colmanejb.partner.ClientAlerts> {

	@Override
	public cz.talberia.colmanejb.partner.ClientAlerts convert(ClientAlerts in) {
		return createClientAlerts(in, null);
	}

	@Override
	public void convert(ClientAlerts in, cz.talberia.colmanejb.partner.ClientAlerts existingOut) {
		createClientAlerts(in, existingOut);
	}

	private cz.talberia.colmanejb.partner.ClientAlerts createClientAlerts(ClientAlerts in, cz.talberia.colmanejb.partner.ClientAlerts parmColmanClientAlerts) {
		// Without a holder from the caller a new one is created, so the one-argument convert
		// returns a fresh object.
		cz.talberia.colmanejb.partner.ClientAlerts colmanClientAlerts = parmColmanClientAlerts == null ? new cz.talberia.colmanejb.partner.ClientAlerts(null) : parmColmanClientAlerts;

		// Stored alerts are removed before the new ones are attached; alerts already in the
		// holder's own list are not removed here, and the new ones are appended to them.
		if (colmanClientAlerts.getPartner() != null) {
			PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
			partnerManager.deleteClientAlerts(colmanClientAlerts.getPartner());
			// first delete ClientAlerts
			colmanClientAlerts.getPartner().setClientAlerts(null);
		}
		if (in != null && in.getAlert() != null) {
			for (ClientAlert clientAlert : in.getAlert()) {
				cz.talberia.colman.model.partner.ClientAlert colmanClientAlert = createClientAlert(clientAlert, null);
				colmanClientAlert.setPartner(colmanClientAlerts.getPartner());
				colmanClientAlerts.getAlerts().add(colmanClientAlert);
			}
		}
		return colmanClientAlerts;
	}

	private cz.talberia.colman.model.partner.ClientAlert createClientAlert(ClientAlert in, cz.talberia.colman.model.partner.ClientAlert parmColmanClientAlert) {
		cz.talberia.colman.model.partner.ClientAlert colmanClientAlert = parmColmanClientAlert == null ? new cz.talberia.colman.model.partner.ClientAlert() : parmColmanClientAlert;

		// Only a newly created alert gets the CREATED state and a descriptor id built from its
		// runtime class name, here "cscollateral/ClientAlert"; a passed-in alert keeps its own
		// values.
		if (parmColmanClientAlert == null) {
			colmanClientAlert.setState(DefaultStateMachine.Status.CREATED.name());
			colmanClientAlert.setBusinessEntityDescriptorId("cscollateral/" + colmanClientAlert.getClass().getSimpleName());
		}

		colmanClientAlert.setActive(in.isActive());
		colmanClientAlert.setCategory(in.getCategory());
		colmanClientAlert.setAlertComment(in.getComment());
		colmanClientAlert.setDirectiveNumber(in.getDirectiveNumber());
		colmanClientAlert.setDuration(in.getDuration());
		colmanClientAlert.setDurationUnit(in.getDurationUnit());
		colmanClientAlert.setExpirationDate(ConverterUtil.toDate(in.getExpirationDate()));
		if (in.getMessage() != null) {
			// Messages are cut to at most 2000 characters. A 2500-character message keeps its
			// first 2000, one of exactly 2000 is kept whole, and a null message leaves the field
			// unset.
			if (in.getMessage().length() >= 2000) {
				colmanClientAlert.setMessage(in.getMessage().substring(0, 2000));
			} else {
				colmanClientAlert.setMessage(in.getMessage());
			}
		}
		colmanClientAlert.setPriority(in.getPriority());
		colmanClientAlert.setType(in.getType());
		colmanClientAlert.setValidFrom(ConverterUtil.toDate(in.getValidFrom()));
		// Only the creator's username is kept; a missing creator gives null.
		colmanClientAlert.setCreatedBy(in.getCreatedBy() == null ? null : in.getCreatedBy().getUsername());
		colmanClientAlert.setSourceSystemId(in.getSourceSystemId());
		colmanClientAlert.setSourceSystemRecordId(in.getSourceSystemRecordId());
		return colmanClientAlert;
	}
}
