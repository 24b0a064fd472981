/*
 * Pairs a partner with a set of its EMUS cases. The set is created lazily, so getEmusCases returns
 * an empty set rather than null, even after setEmusCases(null).
 */
package cz.talberia.colmanejb.partner;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.partner.EmusCase;
import cz.talberia.colman.model.partner.Partner;

import java.util.Set;

/**
 * Wrapper for Partner one new object sets - emusCases.
 */
public class EmusCases {	
	protected Partner partner;
	protected Set<EmusCase> emusCases;
	
	/**
	 * Only the partner is set here; the case set stays null until getEmusCases first creates it.
	 */
	public EmusCases(Partner partner) {
        this.partner = partner;
    }
	
	public Set<EmusCase> getEmusCases() {
		if (emusCases == null) {
			emusCases = Sets.newHashSet();
		}
		return emusCases;
	}
	
	public void setEmusCases(Set<EmusCase> emusCases) {
		this.emusCases = emusCases;
	}

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}
}
