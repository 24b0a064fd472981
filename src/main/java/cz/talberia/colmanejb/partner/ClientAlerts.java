/*
 * Pairs a partner with a set of its client alerts. The set is created lazily, so getAlerts returns
 * an empty set rather than null, even after setAlerts(null).
 */
package cz.talberia.colmanejb.partner;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;

import java.util.Set;

/**
 * Wrapper for Partner and its set of client alerts.
 */
public class ClientAlerts {	
	protected Partner partner;
	protected Set<ClientAlert> alerts;
	
	/**
	 * Only the partner is set here; the alert set stays null until getAlerts first creates it.
	 */
	public ClientAlerts(Partner partner) {
        this.partner = partner;
    }
	
	public Set<ClientAlert> getAlerts() {
		if (alerts == null) {
			alerts = Sets.newHashSet();
		}
		return alerts;
	}
	
	public void setAlerts(Set<ClientAlert> alerts) {
		this.alerts = alerts;
	}

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}
}
