/*
 * Converts a ClientOverview into an OrganizationOverview, but the two-argument convert copies
 * nothing, so the one-argument form returns a fresh, unfilled OrganizationOverview.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman.model.partner.OrganizationOverview;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.ClientOverview;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

@ModelConverter(sourceClass = ClientOverview.class, destinationClass = OrganizationOverview.class)
public class PersonServiceClientOverviewColmanOrganizationOverviewConverter extends AbstractConverter implements InterfaceConverter<ClientOverview, OrganizationOverview> {

    @Override
    public OrganizationOverview convert(ClientOverview source) {
        OrganizationOverview out = new OrganizationOverview();
        convert(source, out);
        return out;
    }

    /**
     * The body is empty, so an existing target passed in is returned exactly as it was.
     */
    @Override
    public void convert(ClientOverview source, OrganizationOverview result) {

    }

}
