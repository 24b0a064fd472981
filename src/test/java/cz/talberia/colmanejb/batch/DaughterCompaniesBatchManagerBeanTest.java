/*
 * Runs the daughter-companies batch chain against its stage tables. A client stage row is merged
 * into a partner first. Loan rows and an asset row are then inserted with raw SQL, and the loans
 * task runs before the assets task so the asset's loan number can find a merged loan. The stage
 * tables are emptied and a batch job is started first, so item failures are recorded in that job's
 * item log.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.daughtercompanies.DCClientStage;
import cz.talberia.colman.model.daughtercompanies.DCCollateralAsset;
import cz.talberia.colman.model.daughtercompanies.DCLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.batch.DaughterCompaniesBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The daughter companies' chain: its clients made partners, then its loans and their collateral assets merged from a feed of its own. */
public class DaughterCompaniesBatchManagerBeanTest {

    /**
     * Removes any batchExecutionLogID left in the MDC after each test, so the run id does not
     * reach later tests.
     */
    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    /**
     * Each loan row gets a fresh id, source system T22DC, kind DC_LOAN, product DC1 and currency
     * CZK; only the loan number and the debtor's cluid vary.
     */
    private static void dcLoan(String number, String cluid) throws Exception {
        BatchFeedSupport.load("INSERT INTO CMS_LOANS_GUARANTEES_STAGE (ID, SOURCE_SYSTEM_ID, LOAN_KIND, LOAN_NUMBER, PRODUCT_CODE, CURRENCY, MAIN_DEBTOR_CLUID)"
                + " VALUES (?, 'T22DC', 'DC_LOAN', ?, 'DC1', 'CZK', ?)", BatchFeedSupport.nextId(), number, cluid);
    }

    @Test
    public void dcLoansGetTheirClientsAsMainDebtorsAndTheAssetsTheirLoans() throws Exception {
        DaughterCompaniesBatchManager bean = ContainerTestSupport.lookup("DaughterCompaniesBatchManagerBean", DaughterCompaniesBatchManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        CSBatchManager batchManager = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class);
        // Stage tables are emptied so the tasks below process only the rows inserted by this test.
        batchManager.truncateStageTable("LoansAndGuaranteesStage");
        batchManager.truncateStageTable("DCClientStage");
        BatchFeedSupport.load("DELETE FROM CMS_DC_ASSETS_STAGE");
        CSBatchExecutionLog job = BatchFeedSupport.startJob("T22_DAUGHTER_COMPANIES");
        DCClientStage client = new DCClientStage();
        client.setCluid("T22-DC-C1");
        client.setClientType(DCClientStage.ClientTypes.PERSON.getText());
        client.setClientCode("DC-7");
        client.setSubName("Daughter client");
        // The stage row is flagged ",NEW_CLIENT" before merging. The resulting partner ends with
        // ",DC_LOAN_PARTNER" after the loans task, as asserted below.
        client.setProcessingFlags(",NEW_CLIENT");
        bean.mergePartners(crud.save(client, ContainerTestSupport.systemContext()));
        dcLoan("T22-DC-L1", "T22-DC-C1");
        // No partner has the cluid T22-DC-NOBODY, so this loan must be skipped and logged as a
        // failed item.
        dcLoan("T22-DC-L2", "T22-DC-NOBODY");
        BatchFeedSupport.load("INSERT INTO CMS_DC_ASSETS_STAGE (ID, SOURCE_SYSTEM_ID, SOURCE_ID, LOAN_NUMBER, ASSET_NAME, CURRENCY, BASE_VALUE)"
                + " VALUES (?, 'T22DC', 'T22-DC-A1', 'T22-DC-L1', 'House', 'CZK', 5000)", BatchFeedSupport.nextId());

        // The loans run first, because the asset row refers to loan T22-DC-L1 by its number.
        bean.doMergeDCLoansTask(ContainerTestSupport.systemContext(), 5);
        bean.doMergeDCAssetsTask(ContainerTestSupport.systemContext(), 5, "merge_dc_assets");

        // JOIN FETCH loads the main debtor and its partner together with the loan; only L1 was
        // merged, so exactly one row comes back.
        List<DCLoan> loans = crud.runJPQLQuery("SELECT l FROM DCLoan l JOIN FETCH l.dcMainDebtor d JOIN FETCH d.partner WHERE l.sourceSystemId = 'T22DC'",
                DCLoan.class);
        assertEquals(1, loans.size());
        Partner client1 = loans.get(0).getDcMainDebtor().getPartner();
        assertEquals("T22-DC-C1", client1.getCluid());
        // The merged partner is marked as a daughter-company client.
        assertTrue(client1.getDcClient());
        assertEquals(",DC_LOAN_PARTNER", client1.getProcessingFlags());
        List<DCCollateralAsset> assets = crud.runJPQLQuery("SELECT a FROM DCCollateralAsset a WHERE a.sourceID = 'T22-DC-A1'", DCCollateralAsset.class);
        // The asset from the stage row is connected to the loan merged from T22-DC-L1.
        List<DCLoan> connected = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class).getDCConnectedLoans(assets.get(0));
        assertEquals(loans.get(0).getId(), connected.get(0).getId());
        // The job's item log holds the one failed loan, with a description naming the unknown
        // cluid.
        List<CSBatchItemsProcessingLog> failed = BatchFeedSupport.itemLog(job);
        assertEquals(1, failed.size());
        assertEquals("main debtor T22-DC-NOBODY is no partner", failed.get(0).getErrorDescription());
    }
}
