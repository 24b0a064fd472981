/*
 * Converts the organization servicing service's ClientServicing into the model ClientServicing.
 * Both convert methods go through converClientServicing, the one-argument form passing null so
 * that a new target is created. The manual servicing category and the subsegment are translated
 * through the CDM code table map, and the home branch's org unit id is copied when a branch is
 * present.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.ClientServicing;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.common.BusinessEntityHolder;

@ModelConverter(sourceClass = ClientServicing.class, destinationClass = cz.talberia.colman.model.partner.ClientServicing.class)
public class OrganizationServicingConverter extends AbstractConverter implements InterfaceConverter<ClientServicing, cz.talberia.colman.model.partner.ClientServicing>{

	@Override
	public cz.talberia.colman.model.partner.ClientServicing convert(ClientServicing clientServicing) {
		return converClientServicing(clientServicing, null);
	}

	@Override
	public void convert(ClientServicing clientServicing, cz.talberia.colman.model.partner.ClientServicing colmanClientServicing) {
		converClientServicing(clientServicing, colmanClientServicing);
	}

	/**
	 * Public, so callers can use it directly with or without an existing target; it always returns
	 * a non-null model object.
	 */
	public cz.talberia.colman.model.partner.ClientServicing converClientServicing(ClientServicing clientServicing,cz.talberia.colman.model.partner.ClientServicing parmColmanClientServicing){
		cz.talberia.colman.model.partner.ClientServicing colmanClientServicing = parmColmanClientServicing;
		// A null target is replaced by a new instance, which is what the one-argument convert
		// relies on.
		if (colmanClientServicing == null)
			colmanClientServicing = new  cz.talberia.colman.model.partner.ClientServicing();
		
		// A null source returns the target untouched, so the one-argument convert yields an empty
		// new object.
		if(clientServicing!=null){
			// Both code values are mapped by field name with the target as holder, so the target
			// must be a BusinessEntityHolder.
			colmanClientServicing.setServicingCategoryManual(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) colmanClientServicing, "servicingCategoryManual", clientServicing.getServicingCategoryManual()));
			colmanClientServicing.setServicingSubsegment(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) colmanClientServicing, "servicingSubsegment", clientServicing.getServicingSubsegment()));
			
			// Without a home branch the org unit id is left as the target already had it.
			if(clientServicing.getHomeBranch()!=null){
				colmanClientServicing.setOrgUnitId(clientServicing.getHomeBranch().getOrgUnitId());
			}
				
		}
		
		return colmanClientServicing;
	}
	
	
	
}
