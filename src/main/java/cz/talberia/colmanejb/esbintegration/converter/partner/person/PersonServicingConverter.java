/*
 * Converts the servicing service's ClientServicing into the application ClientServicing. Both
 * convert overloads call converClientServicing, which uses the caller's target or creates a new
 * one. It maps the two servicing codes through the CDM code table and takes the org unit id from
 * the home branch when present.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman_scrm0007.services.personservicingservice.ClientServicing;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.common.BusinessEntityHolder;

@ModelConverter(sourceClass = cz.talberia.colman_scrm0007.services.personservicingservice.ClientServicing.class, destinationClass = cz.talberia.colman.model.partner.ClientServicing.class)
public class PersonServicingConverter extends AbstractConverter implements InterfaceConverter<ClientServicing, cz.talberia.colman.model.partner.ClientServicing> {

    @Override
    public cz.talberia.colman.model.partner.ClientServicing convert(ClientServicing clientServicing) {
        // A null target tells converClientServicing to create a new ClientServicing.
        return converClientServicing(clientServicing, null);
    }

    @Override
    public void convert(ClientServicing clientServicing, cz.talberia.colman.model.partner.ClientServicing colmanClientServicing) {
        converClientServicing(clientServicing, colmanClientServicing);
    }

    /**
     * This method is public and returns the object it filled, so callers can use it directly
     * instead of the convert overloads.
     */
    public cz.talberia.colman.model.partner.ClientServicing converClientServicing(ClientServicing clientServicing, cz.talberia.colman.model.partner.ClientServicing parmColmanClientServicing) {
        cz.talberia.colman.model.partner.ClientServicing colmanClientServicing = parmColmanClientServicing;
        if (colmanClientServicing == null) {
            colmanClientServicing = new cz.talberia.colman.model.partner.ClientServicing();
        }
        // With a null source nothing is written, and the result is either an empty new object or
        // the caller's target unchanged.
        if (clientServicing != null) {
            // Each code is mapped with CDM as the system and the target's field name as the key,
            // for example "servicingSubsegment" for the subsegment value.
            colmanClientServicing.setServicingCategoryManual(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) colmanClientServicing,
                    "servicingCategoryManual", clientServicing.getServicingCategoryManual()));
            colmanClientServicing.setServicingSubsegment(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) colmanClientServicing,
                    "servicingSubsegment", clientServicing.getServicingSubsegment()));
            // Without a home branch, orgUnitId is not written, so a caller-supplied target keeps
            // its previous value.
            if (clientServicing.getHomeBranch() != null) {
                colmanClientServicing.setOrgUnitId(clientServicing.getHomeBranch().getOrgUnitId());
            }
        }
        return colmanClientServicing;
    }
}
