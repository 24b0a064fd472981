/*
 * Local EJB business interface with a single void operation that imports one PersonOverview.
 */
package cz.talberia.colmanapi.partner;

import cz.talberia.colman.model.partner.PersonOverview;

import javax.ejb.Local;

/**
 * Business interface of {@code PersonOverviewManagerBean}.
 */
@Local
public interface PersonOverviewManager {

    void importPersonOverview(PersonOverview personOverview);
}
