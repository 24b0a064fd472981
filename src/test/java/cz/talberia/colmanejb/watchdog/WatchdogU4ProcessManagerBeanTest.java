/*
 * Tests WatchdogU4ProcessManager on U4 cadastre events. Each test builds a client that provides an
 * activated collateral securing some loans, matches a cadastre person to that client with a given
 * quality, processes a U4 event whose single inserted relation names the person, and reads the
 * person back. With quality ONE the person is expected to be flagged as a collateral provider and
 * not a debtor, with an exposure equal to the summed limits of the active loans. With MORE the
 * exposure stays null.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.watchdog.WatchdogU4ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class WatchdogU4ProcessManagerBeanTest {

    /**
     * Looked up once in setUp and used by every helper, so the helpers work only after setUp has
     * run.
     */
    private static WatchdogU4ProcessManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogU4ProcessManagerBean", WatchdogU4ProcessManager.class);
        crud = ContainerTestSupport.crud();
    }

    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    /** A client who provides an activated collateral that secures the given loans. */
    private static Partner provider(BasicLoan... loans) {
        Partner client = new Partner();
        // The nanoTime suffix gives each client a cluid that differs from earlier ones in the run,
        // so several providers can coexist.
        client.setCluid("T4-CLUID-" + System.nanoTime());
        client = save(client);
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral = save(collateral);
        CollateralProvider role = new CollateralProvider();
        role.setPartner(client);
        role.setCollateral(collateral);
        save(role);
        // Each loan gets its own link to the one collateral. With no loans, the collateral secures
        // nothing.
        for (BasicLoan loan : loans) {
            LoanCollateralLink link = new LoanCollateralLink();
            link.setLoan(loan);
            link.setCollateral(collateral);
            save(link);
        }
        return client;
    }

    /**
     * The limit is parsed by new BigDecimal(String), so it must be a plain decimal text such as
     * "300".
     */
    private static BasicLoan loan(String state, String limit) {
        BasicLoan loan = new BasicLoan();
        loan.setState(state);
        loan.setCurrentLimit(new BigDecimal(limit));
        return save(loan);
    }

    /** Processes a U4 event whose one change names a cadastre partner matched to the client with the given quality. */
    private static WatchdogPartner processedPartner(Partner client, String matchQuality) throws Exception {
        WatchdogPerson partner = new WatchdogPerson();
        // The match quality set on the person is the one value the two tests vary, ONE or MORE.
        partner.setMatchQuality(matchQuality);
        partner = save(partner);
        WatchdogPartnerMatch match = new WatchdogPartnerMatch();
        // Links the person to the client whose roles and loans the tests expect to see reflected
        // on the person.
        match.setPartner(client);
        match.setWatchdogPartner(partner);
        save(match);
        // The message is saved before the event that points at it, and the event is saved before
        // the relation that points at it.
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "message", save(new WatchdogMessage()));
        event = save(ContainerTestSupport.with(event, "eventType", "U4"));
        PartnerOtherLegalRelationship change = new PartnerOtherLegalRelationship();
        change.setWatchdogPartner(partner);
        ContainerTestSupport.with(change, "changeType", "INS");
        save(ContainerTestSupport.with(change, "event", event));

        // Processing is by event id. The person is then read fresh by id, so the flags the bean
        // stored are visible.
        bean.processU4CadastreEvent(event.getId(), ContainerTestSupport.systemContext());
        return crud.find(WatchdogPartner.class, partner.getId());
    }

    @Test
    public void uniquelyMatchedProviderGetsTheExposureOfTheActiveLoansItSecures() throws Exception {
        // Active limits are 300 and 200, and the terminated loan has 1000. The expected exposure
        // is 300 + 200 = 500, leaving the terminated loan out.
        Partner client = provider(loan("active", "300"), loan("active", "200"), loan("terminated", "1000"));

        WatchdogPartner processed = processedPartner(client, "ONE");

        assertEquals("YES", processed.getIsCSCollProvider());
        assertEquals("NO", processed.getIsCSDebtor());
        // compareTo is used because BigDecimal.equals also compares scale, so 500 and 500.00 would
        // not be equal.
        assertEquals(0, new BigDecimal("500").compareTo(processed.getExposureOfProvider()));
    }

    @Test
    public void exposureIsLeftOutWhenTheMatchIsNotUnique() throws Exception {
        WatchdogPartner processed = processedPartner(provider(loan("active", "300")), "MORE");

        assertEquals("YES", processed.getIsCSCollProvider());
        assertNull(processed.getExposureOfProvider());
    }
}
