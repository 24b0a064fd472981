/*
 * Saves one main revenue and two split revenues that point to it, each split with its own saved
 * organization partner. It then reads the main revenue through
 * getRealizationRevenueWithNewEntityManager and checks that its other loan splits carry exactly
 * those partners' cluids.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The stored revenue that the workout rules compare an edited one with, read through an entity manager of its own. */
public class RealizationRevenueWithNewEntityManagerTest {

    @Test
    public void storedRevenueComesWithTheSplitsAndTheirPartners() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        RealizationRevenue revenue = crud.save(new RealizationRevenue(), ContainerTestSupport.systemContext());
        // A set, so the comparison at the end ignores the order in which the splits come back.
        Set<String> cluids = Set.of("T17-RR-1", "T17-RR-2");
        for (String cluid : cluids) {
            Organization partner = new Organization();
            partner.setCluid(cluid);
            RealizationRevenue split = new RealizationRevenue();
            // Each partner is saved before the split refers to it, and the saved instance is the
            // one linked.
            split.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
            // The link is set only on the split's side. The test expects the main revenue's
            // getOtherLoanSplits to show it from the other side.
            split.setMainLoanSplit(revenue);
            crud.save(split, ContainerTestSupport.systemContext());
        }

        RealizationRevenue stored = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class)
                .getRealizationRevenueWithNewEntityManager(revenue.getId());

        // Reading each partner's cluid through the returned splits checks that the splits come
        // back with their partners reachable.
        assertEquals(cluids, stored.getOtherLoanSplits().stream().map(RealizationRevenue::getPartner).map(Partner::getCluid)
                .collect(Collectors.toSet()));
    }
}
