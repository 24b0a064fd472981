/*
 * Turns the alert service's EmusCases list into the application's EmusCases holder, either a new
 * one or one the caller supplies. Both convert overloads call createEmusCases. If the target holds
 * a partner, that method deletes the partner's stored cases through the PartnerManager bean and
 * clears its warnings. It then adds one model EmusCase per incoming case, built by createEmusCase
 * and linked to the holder's partner. Only the case number and integration id are carried over
 * from each source case.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman_scrm0005.services.personalertservice.EmusCase;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partner.EmusCases;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

@ModelConverter(sourceClass = cz.talberia.colman_scrm0005.services.personalertservice.EmusCases.class, destinationClass = EmusCases.class)
public class PersonServiceEmusCaseColmanEmusCase extends AbstractConverter implements InterfaceConverter<cz.talberia.colman_scrm0005.services.personalertservice.EmusCases, EmusCases> {

    @Override
    public EmusCases convert(cz.talberia.colman_scrm0005.services.personalertservice.EmusCases emusCases) {
        // With no target supplied, a holder is created with a null constructor argument, so it has
        // no partner and nothing is deleted.
        return createEmusCases(emusCases, null);
    }

    @Override
    public void convert(cz.talberia.colman_scrm0005.services.personalertservice.EmusCases emusCases, EmusCases colmanEmusCases) {
        createEmusCases(emusCases, colmanEmusCases);
    }

    private EmusCases createEmusCases(cz.talberia.colman_scrm0005.services.personalertservice.EmusCases emusCases, EmusCases parmColmanEmusCases) {
        EmusCases colmanEmusCases = parmColmanEmusCases == null ? new EmusCases(null) : parmColmanEmusCases;
        // existing cases of the partner are replaced by the incoming ones
        if (colmanEmusCases.getPartner() != null) {
            PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
            // Stored cases are removed before the new list is built, so the result replaces the
            // partner's earlier cases instead of adding to them.
            partnerManager.deleteEmusCases(colmanEmusCases.getPartner());
            colmanEmusCases.getPartner().setEmusWarnings(null);
        }
        // If the source or its case list is null, the loop is skipped; a partner's old cases
        // remain deleted, so the partner ends with none.
        if (emusCases != null && emusCases.getEmusCase() != null) {
            for (EmusCase clientEmusCase : emusCases.getEmusCase()) {
                cz.talberia.colman.model.partner.EmusCase colmanClientEmusCase = createEmusCase(clientEmusCase, null);
                // Every new case shares the holder's partner, which is null when the holder was
                // created here.
                colmanClientEmusCase.setPartner(colmanEmusCases.getPartner());
                colmanEmusCases.getEmusCases().add(colmanClientEmusCase);
            }
        }
        return colmanEmusCases;
    }

    private cz.talberia.colman.model.partner.EmusCase createEmusCase(EmusCase emusCase, cz.talberia.colman.model.partner.EmusCase parmColmanEmusCase) {
        cz.talberia.colman.model.partner.EmusCase colmanEmusCase = parmColmanEmusCase == null ? new cz.talberia.colman.model.partner.EmusCase() : parmColmanEmusCase;
        // Only a newly created case gets the CREATED state and a descriptor id, for example
        // "cscollateral/EmusCase" from the class's simple name.
        if (parmColmanEmusCase == null) {
            colmanEmusCase.setState(DefaultStateMachine.Status.CREATED.name());
            colmanEmusCase.setBusinessEntityDescriptorId("cscollateral/" + colmanEmusCase.getClass().getSimpleName());
        }

        // Description and status are not read from this source type, so they stay unset on new
        // cases.
        colmanEmusCase.setCaseNumber(emusCase.getCaseNumber());
        colmanEmusCase.setIntegrationId(emusCase.getIntegrationId());
        return colmanEmusCase;
    }

}
