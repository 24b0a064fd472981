/*
 * Turns an incoming EmusCases2 list of case details into the application's EmusCases holder,
 * either a new one or one the caller supplies. Both convert overloads call createEmusCases. If the
 * target already has a partner, that method first deletes the partner's stored cases through the
 * PartnerManager bean and clears its warnings. It then builds one model EmusCase per incoming
 * detail through createEmusCase and attaches each to the same partner.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.partner.EmusCase;
import cz.talberia.colman_scrm0005.services.personalertservice.EmusCaseDetail;
import cz.talberia.colman_scrm0005.services.personalertservice.EmusCases2;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partner.EmusCases;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

@ModelConverter(sourceClass = cz.talberia.colman_scrm0005.services.personalertservice.EmusCases2.class, destinationClass = EmusCases.class)
public class PersonServiceEmusCase2ColmanEmusCase extends AbstractConverter implements InterfaceConverter<EmusCases2, EmusCases> {

    @Override
    public EmusCases convert(EmusCases2 emusCases) {
        // Passing null makes createEmusCases build a new holder with a null constructor argument,
        // so it has no partner and the deletion step is skipped.
        return createEmusCases(emusCases, null);
    }

    @Override
    public void convert(EmusCases2 emusCases, EmusCases colmanEmusCases) {
        createEmusCases(emusCases, colmanEmusCases);
    }

    private EmusCases createEmusCases(EmusCases2 emusCases, EmusCases parmColmanEmusCases) {
        EmusCases colmanEmusCases = parmColmanEmusCases == null ? new EmusCases(null) : parmColmanEmusCases;
        // existing cases of the partner are replaced by the incoming ones
        if (colmanEmusCases.getPartner() != null) {
            // The deletion runs before any new case is added, so the partner's stored cases are
            // replaced rather than merged; the warnings are cleared on the same partner object.
            PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
            partnerManager.deleteEmusCases(colmanEmusCases.getPartner());
            colmanEmusCases.getPartner().setEmusWarnings(null);
        }
        // A null source or a null case list adds nothing, but a partner's old cases have already
        // been deleted by this point.
        if (emusCases != null && emusCases.getEmusCase() != null) {
            for (EmusCaseDetail clientEmusCase : emusCases.getEmusCase()) {
                EmusCase colmanClientEmusCase = createEmusCase(clientEmusCase, null);
                // For a newly created holder the partner is null, so the new cases are attached to
                // no partner.
                colmanClientEmusCase.setPartner(colmanEmusCases.getPartner());
                colmanEmusCases.getEmusCases().add(colmanClientEmusCase);
            }
        }
        return colmanEmusCases;
    }

    private EmusCase createEmusCase(EmusCaseDetail emusCase, EmusCase parmColmanEmusCase) {
        EmusCase colmanEmusCase = parmColmanEmusCase == null ? new EmusCase() : parmColmanEmusCase;
        // State and descriptor id are set only on a newly created case; for a new EmusCase the
        // descriptor id becomes "cscollateral/EmusCase".
        if (parmColmanEmusCase == null) {
            colmanEmusCase.setState(DefaultStateMachine.Status.CREATED.name());
            colmanEmusCase.setBusinessEntityDescriptorId("cscollateral/" + colmanEmusCase.getClass().getSimpleName());
        }

        // Description, status, case number and integration id are copied unchanged from the
        // incoming detail.
        colmanEmusCase.setDescription(emusCase.getDescription());
        colmanEmusCase.setStatus(emusCase.getStatus());
        colmanEmusCase.setCaseNumber(emusCase.getCaseNumber());
        colmanEmusCase.setIntegrationId(emusCase.getIntegrationId());
        return colmanEmusCase;
    }

}
