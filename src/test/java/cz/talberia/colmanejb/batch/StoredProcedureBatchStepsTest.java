/*
 * Each test opens a job execution log row, puts its id into the MDC under batchExecutionLogID and
 * runs a step inside a JTA transaction that it begins and commits itself. Person matching and the
 * client rating merge are checked by their stored results and by the item count on that log row.
 * The last test drives DbLogProcessor directly over a proxied connection to see that the
 * statements it prepares end closed. After each test the MDC key is removed and any transaction
 * still open is rolled back.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.PartnerBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.batch.logging.DbLogProcessor;

import hu.appello.webdp.ejb.core.CrudManager;

/**
 * Batch steps that call a database procedure inside the batch runner's transaction, while the job's execution log
 * row is read there and written in transactions of its own.
 */
public class StoredProcedureBatchStepsTest {

    private CrudManager crud;
    /**
     * The container's transaction manager, used to begin and commit the transaction the batch
     * steps run in.
     */
    private TransactionManager tx;
    /**
     * The current test's job log row, whose item count the asserts read back by id.
     */
    private CSBatchExecutionLog log;

    @Before
    public void startJob() throws Exception {
        crud = ContainerTestSupport.crud();
        tx = SystemInstance.get().getComponent(TransactionManager.class);
        log = new CSBatchExecutionLog();
        log.setJobName("T17_BATCH_STEP");
        // Saved through the log manager bean so it has an id before that id goes into the MDC.
        ContainerTestSupport.lookup("CSBatchExecutionLogManagerBean", CSBatchExecutionLogManager.class).save(log);
        MDC.put("batchExecutionLogID", String.valueOf(log.getId()));
    }

    @After
    public void endJob() throws Exception {
        MDC.remove("batchExecutionLogID");
        // A test that fails between begin() and commit() leaves the transaction bound to the
        // thread; rolling it back keeps the next test from starting inside it.
        if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
            tx.rollback();
        }
    }

    private Person person(String personalId) {
        Person person = new Person();
        person.setPersonalId(personalId);
        return crud.save(person, ContainerTestSupport.systemContext());
    }

    @Test
    public void watchdogPersonMatchingMatchesCadastrePersonsByPersonalIdAndCountsThemInTheJobLog() throws Exception {
        person("T17-7001011111");
        WatchdogPerson known = crud.save(ContainerTestSupport.with(new WatchdogPerson(), "personalId", "T17-7001011111"), ContainerTestSupport.systemContext());
        WatchdogPerson unknown = crud.save(ContainerTestSupport.with(new WatchdogPerson(), "personalId", "T17-7001012222"), ContainerTestSupport.systemContext());

        tx.begin();
        ContainerTestSupport.lookup("WatchdogBatchManagerBean", WatchdogBatchManager.class).callStoredProcedure("person_matching", 10);
        tx.commit();

        assertEquals("ONE", crud.find(WatchdogPartner.class, known.getId()).getMatchQuality());
        assertNull(crud.find(WatchdogPartner.class, unknown.getId()).getMatchQuality());
        // signum() of 1 only requires a positive item count, not an exact one.
        assertEquals(1, crud.find(CSBatchExecutionLog.class, log.getId()).getItemCount().signum());
    }

    @Test
    public void clientRatingMergeStoresTheStagedRatingsOfKnownPartnersAndCountsThemInTheJobLog() throws Exception {
        Person first = person("T17-8001011111");
        Person second = person("T17-8001012222");

        tx.begin();
        // the staging table is the session's own: the ratings are staged on the connection of the batch's transaction
        DataSource dataSource = (DataSource) SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext()
                .lookup("openejb/Resource/colmanDS");
        // Obtained after tx.begin(), so the connection takes part in the transaction the merge
        // later runs in.
        try (Connection connection = dataSource.getConnection();
                PreparedStatement stage = connection.prepareStatement("INSERT INTO CMS_CLIENT_RATINGS_STAGE_GTT (PARTNER_ID, CLIENT_RATING) VALUES (?, ?)")) {
            // The third row's partner id belongs to neither saved person; the expected merge count
            // of 2 shows such a row is skipped.
            for (Object[] rating : new Object[][] {{first.getId(), "A1"}, {second.getId(), "B2"}, {-17L, "C3"}}) {
                stage.setObject(1, rating[0]);
                stage.setObject(2, rating[1]);
                stage.executeUpdate();
            }
        }
        // Called before commit(), inside the same transaction that staged the rows.
        int merged = ContainerTestSupport.lookup("PartnerBatchManagerBean", PartnerBatchManager.class)
                .doClientRatingMerge(ContainerTestSupport.systemContext(), 10);
        tx.commit();

        assertEquals(2, merged);
        List<String> ratings = crud.runJPQLQuery("select r.clientRating from FscsClientRating r where r.partner.id in (?, ?) order by r.clientRating",
                first.getId(), second.getId());
        assertEquals(List.of("A1", "B2"), ratings);
        // compareTo ignores BigDecimal scale, so a stored 2 or 2.00 both match, which equals would
        // not allow.
        assertEquals(0, BigDecimal.valueOf(2).compareTo(crud.find(CSBatchExecutionLog.class, log.getId()).getItemCount()));
    }

    @Test
    public void theDatabaseLogOfAProcedureCallClosesTheStatementsItPreparedOnTheConnection() throws Exception {
        DataSource dataSource = (DataSource) SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext()
                .lookup("openejb/Resource/colmanDS");
        List<Statement> prepared = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
                Session session = crud.getEntityManagerFactory().unwrap(SessionFactory.class).openSession()) {
            // A dynamic proxy forwards every call to the real connection and records each
            // Statement it returns, prepared and callable ones included.
            Connection recording = (Connection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                        Object result = method.invoke(connection, args);
                        if (result instanceof Statement) {
                            prepared.add((Statement) result);
                        }
                        return result;
                    });
            // The processor is given the recording connection, so every statement it prepares
            // passes through the proxy.
            DbLogProcessor processor = new DbLogProcessor(recording, session, LoggerFactory.getLogger(getClass()));
            processor.beforeCall();
            processor.afterCall();

            // beforeCall() and afterCall() together are expected to prepare exactly four
            // statements.
            assertEquals(4, prepared.size());
            for (Statement statement : prepared) {
                // Checked inside the try, before the connection closes, so the statements must
                // have been closed by the processor itself.
                assertTrue(statement.isClosed());
            }
        }
    }
}
