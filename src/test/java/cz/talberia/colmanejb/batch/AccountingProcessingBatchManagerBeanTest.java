/*
 * Saves one allocation run, one asset with an analytical account, and five allocation results
 * across two currencies, then runs the accounting batch once. It reads back the posting records
 * linked to that run and compares them, as normalised strings, with the expected aggregated and
 * balancing lines. A second run over the same allocation batch must fail with a
 * CSIllegalArgumentException carrying a fixed message.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import cz.talberia.colman.model.accounting.PostingRecord;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colmanapi.batch.AccountingProcessingBatchManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.exception.CSIllegalArgumentException;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The daily accounting batch run after the allocation batch, as its scheduler runs it. */
public class AccountingProcessingBatchManagerBeanTest {

    @Test
    public void latestAllocationBatchIsPostedOncePerCurrencyAccountAndPartnerWithBalancingRecords() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        AccountingProcessingBatchManager bean = ContainerTestSupport.lookup("AccountingProcessingBatchManagerBean", AccountingProcessingBatchManager.class);
        // The year is set far ahead so that this run is the latest allocation batch and is the one
        // the bean picks up.
        Calendar latest = Calendar.getInstance();
        latest.set(2999, Calendar.JANUARY, 10);
        AllocationRunBatch run = new AllocationRunBatch();
        ContainerTestSupport.with(run, "startOfProcessing", latest.getTime());
        ContainerTestSupport.with(run, "endOfProcessing", latest.getTime());
        ContainerTestSupport.with(run, "calculationDate", latest.getTime());
        run = crud.save(run, ContainerTestSupport.systemContext());
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setAnalyticalAccount("T25-GL-1");
        CollateralAsset asset = new CollateralAsset();
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // Each row is currency, value and trading partner. Both CZK TP1 rows (100 and 50) sum into
        // one record of 150. The EUR row with a null partner stays its own record of -4, and the
        // zero-valued TP3 row yields no record at all.
        for (String[] value : new String[][] {{"CZK", "100", "TP1"}, {"CZK", "50", "TP1"}, {"EUR", "10", "TP2"}, {"EUR", "-4", null}, {"EUR", "0", "TP3"}}) {
            LoanAssetAllocationResult result = new LoanAssetAllocationResult();
            result.setAllocationRunBatch(run);
            result.setCollateralAsset(asset);
            result.setPostingAllocatedValueCurrency(value[0]);
            result.setPostingAllocatedValue(new BigDecimal(value[1]));
            // The base-currency value is given as the raw amount; the expected set shows the bean
            // recomputes it for EUR at its own rate.
            result.setPostingAllocatedValueBCCY(new BigDecimal(value[1]));
            result.setTradingPartnerId(value[2]);
            crud.save(result, ContainerTestSupport.systemContext());
        }

        assertEquals(CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS, bean.doAccountingProcessingTask(ContainerTestSupport.systemContext()));

        // Records are selected through their posting batch's run id, so rows posted for other runs
        // in the shared database are ignored.
        List<PostingRecord> records = crud.runJPQLQuery("select r from PostingRecord r where r.postingBatch.allocationRunBatch.id = ?1",
                PostingRecord.class, run.getId());
        // A sorted set makes the comparison independent of the order in which the query returns
        // records.
        Set<String> posted = new TreeSet<>();
        for (PostingRecord record : records) {
            // stripTrailingZeros with toPlainString turns, for example, 150.00 into "150", so the
            // decimal scale the bean stores does not matter.
            posted.add(record.getCurrency() + " " + record.getGlAccountNumber() + " " + record.getTradingPartnerId() + " "
                    + record.getPostedValue().stripTrailingZeros().toPlainString() + " " + record.getPostedValueBCCY().stripTrailingZeros().toPlainString());
        }
        // EUR is posted at the seeded 25 CZK; the balancing account 999999 offsets each sign of each currency
        assertEquals(new TreeSet<>(java.util.Arrays.asList("CZK T25-GL-1 TP1 150 150", "CZK 999999 null -150 -150",
                "EUR T25-GL-1 TP2 10 250", "EUR T25-GL-1 null -4 -100", "EUR 999999 null -10 -250", "EUR 999999 null 4 100")), posted);
        // The run's records already exist, so the bean must refuse to post the same batch again.
        // causeOf digs the CSIllegalArgumentException out of whatever wrapper the container
        // throws.
        try {
            bean.doAccountingProcessingTask(ContainerTestSupport.systemContext());
            fail("the same allocation batch was posted twice");
        } catch (Exception e) {
            assertEquals("Input account data inconsistent due to cluster processing error",
                    ContainerTestSupport.causeOf(e, CSIllegalArgumentException.class).getMessage());
        }
    }
}
