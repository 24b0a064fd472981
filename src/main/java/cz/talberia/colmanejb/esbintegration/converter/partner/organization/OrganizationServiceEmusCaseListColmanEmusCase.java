/*
 * Converts an emus case list from the organization alert service into the model's EmusCases
 * holder, turning each case detail into an EmusCase tied to the holder's partner. Both convert
 * methods go through createEmusCases, the one-argument form with a fresh holder. When the holder
 * has a partner, that partner's stored cases are deleted through the PartnerManager EJB and its
 * emus warnings cleared before the incoming cases are appended.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman.model.partner.EmusCase;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.EmusCaseDetail;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.EmusCasesList;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partner.EmusCases;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

@ModelConverter(sourceClass = EmusCasesList.class, destinationClass = EmusCases.class)
public class OrganizationServiceEmusCaseListColmanEmusCase extends AbstractConverter implements InterfaceConverter<EmusCasesList, EmusCases> {

	@Override
	public EmusCases convert(EmusCasesList emusCases) {
		return createEmusCases(emusCases, null);	
	}

	@Override
	public void convert(EmusCasesList emusCases, EmusCases colmanEmusCases) {
		createEmusCases(emusCases, colmanEmusCases);
	}

	/**
	 * Replaces the partner's stored emus cases with the ones from the service response.
	 */
	private EmusCases createEmusCases(EmusCasesList emusCases,EmusCases parmColmanEmusCases){
		// A null target gives a new holder built with a null argument; otherwise the caller's
		// holder is filled in place and returned.
		EmusCases colmanEmusCases = parmColmanEmusCases == null ? new EmusCases(null) : parmColmanEmusCases;
		
		if(colmanEmusCases.getPartner()!=null){
		    PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);

            // Deleting and clearing the warnings happen before the loop, so they act on the
            // partner's earlier cases, not on the ones added below.
            partnerManager.deleteEmusCases(colmanEmusCases.getPartner());
            
            colmanEmusCases.getPartner().setEmusWarnings(null);
		}
		
		// A null list or null case collection skips the loop and leaves the holder's case list as
		// it was.
		if(emusCases!=null && emusCases.getEmusCase()!=null){ //if there are emus cases
			for (EmusCaseDetail clientEmusCase : emusCases.getEmusCase()) {
				EmusCase colmanClientEmusCase = createEmusCase(clientEmusCase, null);
				// Each case gets the holder's partner, which may be null.
				colmanClientEmusCase.setPartner(colmanEmusCases.getPartner());
				colmanEmusCases.getEmusCases().add(colmanClientEmusCase);				 
			}
		}
	    return colmanEmusCases;
	}
	
	/**
	 * creates emuscase model from emusCaseDetail
	 */
	private EmusCase createEmusCase(EmusCaseDetail emusCase, EmusCase parmColmanEmusCase){
	    final EmusCase colmanEmusCase = parmColmanEmusCase == null ? new EmusCase() : parmColmanEmusCase;
	    // Only a new case gets CREATED state and a descriptor id, e.g. "cscollateral/EmusCase"; a
	    // case passed in keeps its own.
	    if (parmColmanEmusCase == null) {
	        colmanEmusCase.setState(DefaultStateMachine.Status.CREATED.name());
	        colmanEmusCase.setBusinessEntityDescriptorId("cscollateral/" + colmanEmusCase.getClass().getSimpleName());
	    }
	    colmanEmusCase.setDescription(emusCase.getDescription());
	    colmanEmusCase.setStatus(emusCase.getStatus());
	    colmanEmusCase.setCaseNumber(emusCase.getCaseNumber());
	    colmanEmusCase.setIntegrationId(emusCase.getIntegrationId());	    
	    return colmanEmusCase;
	}
}
