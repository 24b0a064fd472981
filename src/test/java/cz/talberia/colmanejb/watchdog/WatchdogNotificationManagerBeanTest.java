/*
 * Exercises the watchdog notification bean through the container. The first part covers forbidden
 * alerts: the bean reads them from the clients matched to a watchdog person, and the test builds
 * those clients in memory from alert strings. The second part covers the U6
 * other-legal-relationship notification, run on a saved matching group with two units. Each unit
 * secures an active loan through an activated collateral, and the test checks the minimum and
 * maximum exposure stored on the group.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class WatchdogNotificationManagerBeanTest {

    /**
     * Looked up once before all tests and shared by them.
     */
    private static WatchdogNotificationManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogNotificationManagerBean", WatchdogNotificationManager.class);
    }

    /** A client with alerts given as "TYPE" (active) or "-TYPE" (inactive). */
    private static Partner client(String... alerts) {
        Partner client = new Partner();
        for (String alert : alerts) {
            ClientAlert clientAlert = new ClientAlert();
            // Every hyphen is removed, so -X becomes type X; only a leading hyphen marks the alert
            // as inactive.
            clientAlert.setType(alert.replace("-", ""));
            clientAlert.setActive(!alert.startsWith("-"));
            client.getClientAlerts().add(clientAlert);
        }
        return client;
    }

    /**
     * One match per argument, in the given order; a null argument still adds a match with no
     * partner.
     */
    private static WatchdogPartner matchedTo(Partner... clients) {
        WatchdogPartner partner = new WatchdogPerson();
        for (Partner client : clients) {
            WatchdogPartnerMatch match = new WatchdogPartnerMatch();
            match.setPartner(client);
            partner.getMatches().add(match);
        }
        return partner;
    }

    @Test
    public void onlyAlertsActiveAtEveryMatchedClientForbidTheNotification() {
        // B is active at both clients; A and C are active at one each, and X is inactive at the
        // first. The match with no partner does not empty the result.
        WatchdogPartner partner = matchedTo(client("A", "B", "-X"), null, client("B", "C", "X"));

        assertEquals(Collections.singleton("B"), bean.getForbiddenAlerts(partner));
    }

    @Test
    public void aFirstClientWithoutActiveAlertsForbidsNothing() {
        // A is inactive at the first client, so even though it is active at the second, nothing is
        // forbidden. With no matches at all the set is empty as well.
        assertTrue(bean.getForbiddenAlerts(matchedTo(client("-A"), client("A"))).isEmpty());
        assertTrue(bean.getForbiddenAlerts(matchedTo()).isEmpty());
    }

    /** A U6 group of other legal relationships over two units, the activated pledge of each securing an active loan. */
    @Test
    public void theGroupsMinimumExposureIsThatOfItsLeastExposedUnit() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // The shared fixture already matches the group to one unit; a second unit match of quality
        // ONE is added here.
        WatchdogRealEstateMatchingGroup group = WatchdogMatchingGroups.group("U6", "UPD", null, "ONE");
        FunctionalUnit second = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        FunctionalUnitMatch match = ContainerTestSupport.with(new FunctionalUnitMatch(), "functionalUnit", second);
        match.setMatchQuality("ONE");
        match.setRealEstateGroup(group);
        crud.save(match, ContainerTestSupport.systemContext());
        // Ordered by match id, so the fixture's unit comes first and gets the 250 limit, and the
        // added unit gets 100.
        List<FunctionalUnit> units = crud.runJPQLQuery(
                "select m.functionalUnit from FunctionalUnitMatch m where m.realEstateGroup.id = ?1 order by m.id", FunctionalUnit.class, group.getId());
        for (int i = 0; i < units.size(); i++) {
            Collateral collateral = new Collateral();
            collateral.setState("activated");
            collateral.setCollateralAsset(units.get(i));
            Loan loan = new Loan();
            loan.setState("active");
            loan.setCurrentLimit(new BigDecimal(i == 0 ? "250" : "100"));
            LoanCollateralLink link = new LoanCollateralLink();
            // The loan and the collateral are saved before the link that refers to both.
            ContainerTestSupport.with(link, "loan", crud.save(loan, ContainerTestSupport.systemContext()));
            ContainerTestSupport.with(link, "collateral", crud.save(collateral, ContainerTestSupport.systemContext()));
            crud.save(link, ContainerTestSupport.systemContext());
        }

        // The group is read again so the bean gets it as stored, with both matches saved.
        bean.sendU6OtherLegalRelationForRealEstate(crud.find(WatchdogRealEstateMatchingGroup.class, group.getId()));

        WatchdogRealEstateMatchingGroup stored = crud.find(WatchdogRealEstateMatchingGroup.class, group.getId());
        // compareTo ignores the scale of the stored decimal; the smaller limit, 100, is the
        // minimum and the larger, 250, the maximum.
        assertEquals(0, new BigDecimal("100").compareTo(stored.getMinExposure()));
        assertEquals(0, new BigDecimal("250").compareTo(stored.getMaxExposure()));
    }
}
