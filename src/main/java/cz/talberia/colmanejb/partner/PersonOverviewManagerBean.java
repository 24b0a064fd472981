/*
 * Stateless EJB implementing PersonOverviewManager whose import only prints a marker line to
 * standard output and leaves the entity as it is.
 */
package cz.talberia.colmanejb.partner;

import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colmanapi.partner.PersonOverviewManager;

import javax.ejb.Stateless;

@Stateless
public class PersonOverviewManagerBean implements PersonOverviewManager {
    @Override
    public void importPersonOverview(PersonOverview personOverview) {
        System.out.println("IMPORT");
    }
}
