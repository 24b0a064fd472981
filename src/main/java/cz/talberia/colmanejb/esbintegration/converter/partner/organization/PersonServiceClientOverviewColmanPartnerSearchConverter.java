/*
 * Builds a PartnerSearch entry from an organization ClientOverview: a CREATED state, a display
 * description from name and registration number, the registration number, Organization as target
 * class and the cluid when present. The one-argument convert creates the entry and fills it
 * through the two-argument form.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.ClientOverview;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = ClientOverview.class, destinationClass = PartnerSearch.class)
public class PersonServiceClientOverviewColmanPartnerSearchConverter extends AbstractConverter implements InterfaceConverter<ClientOverview, PartnerSearch> {

    @Override
    public PartnerSearch convert(ClientOverview source) {
        PartnerSearch out = new PartnerSearch();
        convert(source, out);
        return out;
    }

    @Override
    public void convert(ClientOverview source, PartnerSearch result) {
        result.setState(DefaultStateMachine.Status.CREATED.name());

        // Description joins the parts with " - " only when both exist: name "Acme" and number
        // "123" give "Acme - 123", number only gives "123", neither gives an empty string.
        StringBuffer description = new StringBuffer();
        if (null != source.getName()) {
            description.append(source.getName());
        }
        if (null != source.getRegistrationNumber()) {
            if (description.length() > 0) {
                description.append(" - ");
            }
            description.append(source.getRegistrationNumber());
        }
        result.setDescription(description.toString());

        result.setRegistrationNumber(source.getRegistrationNumber());
        // Marks the search result as one that resolves to an Organization.
        result.setColmanTargetClass(Organization.class);
        
        // The cluid is set only when both the client and its cluid are non-null; otherwise the
        // target keeps its previous value.
        if (source.getClient()!=null && source.getClient().getCluid()!=null){
            result.setCluid(source.getClient().getCluid());
        }
    }
}
