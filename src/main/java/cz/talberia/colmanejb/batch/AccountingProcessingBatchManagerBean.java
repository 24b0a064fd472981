/*
 * Builds the daily posting batch for accounting from the latest finished allocation run, and
 * serves the stored posting records and accounting system properties. doAccountingProcessingTask
 * loads properties into instance fields, picks the allocation batch, and checks that the previous
 * posting batch is dated the day before that batch's calculation date. It then turns the grouped
 * allocation sums into records holding the change against the previous balances. For each currency
 * it adds balancing records that offset the positive and negative postings, and saves the batch
 * and its records. The remaining methods read records or single properties on demand.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.accounting.PostingBatch;
import cz.talberia.colman.model.accounting.PostingRecord;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.batch.AccountingProcessingBatchManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.exception.CSIllegalArgumentException;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.DateResolutionUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.appello.webdp.model.common.AuditedEntity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean, managing storing and fetching the data representing the postings product. These are used when creating the SAP-compatible accounting records. 
 * (executed after the allocation manager) 
 * 
 */

@Stateless
public class AccountingProcessingBatchManagerBean extends AbstractManager implements AccountingProcessingBatchManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountingProcessingBatchManagerBean.class);

    /**
     * Used here only for the system date, which becomes the posting date of every record and batch
     * created in a run.
     */
    @EJB
    private CSBatchManager batchManager;
    @EJB
    private CSBatchItemsProcessingLogManager batchItemsProcessingLogManager;
    @EJB
    private SystemPropertyManager systemPropertyManager;

    /**
     * These four fields are set by loadSystemProperties at the start of each
     * doAccountingProcessingTask call. They are then read by record creation and by
     * createBalancingRecord, so they must be loaded before any record is built.
     */
    private Date sysDate;
    private String costCentre;
    private String profitCentre;
    private String balancingGLAcc;

    /**
     * Each property is read by module, group and name, and getValue is called directly on the
     * result, so a missing property fails here before any data is read.
     */
    private void loadSystemProperties() {
        sysDate = batchManager.getSystemDate();
        costCentre = systemPropertyManager.getSystemProperty("cscollateral",
                                                             "SapCollateralAccounting",
                                                             "costCentre").getValue();
        profitCentre = systemPropertyManager.getSystemProperty("cscollateral",
                                                               "SapCollateralAccounting",
                                                               "profitCentre").getValue();
        balancingGLAcc = systemPropertyManager.getSystemProperty("cscollateral",
                                                                 "SapCollateralAccounting",
                                                                 "balancingGLAcc").getValue();
    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doAccountingProcessingTask(MethodExecutionContext executionContext) {
        // Must run first: the balancing account is bound into the previous-postings query, and all
        // new records copy these values.
        loadSystemProperties();
        Date startTime = new Date();
        //1. Read Allocation batch
        //a. Read latest Allocation Batch
        String jpqlAllocationBatch = "select batch from AllocationRunBatch batch "
                + "where batch.endOfProcessing is not null  "
                + "and not exists (select postingBatch from PostingBatch postingBatch where postingBatch.allocationRunBatch=batch)  "
                + "and batch.startOfProcessing = (select max(maxbatch.startOfProcessing) from AllocationRunBatch maxbatch)";
        // The query only matches if the allocation batch with the newest start of processing has
        // finished and has no posting batch yet. If that newest run is still running or was
        // already posted, nothing is found and the job stops below.
        AllocationRunBatch allocationRunBatch = runJPQLQueryWithSingleResult(jpqlAllocationBatch, AllocationRunBatch.class);

        if (allocationRunBatch == null) {
            batchItemsProcessingLogManager.makeLogEntry(null, CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Input account data inconsistent due to cluster processing error");
            throw new CSIllegalArgumentException("Input account data inconsistent due to cluster processing error", null);
        }

        //b. Read latest Posting Batch and verify for consistency
        Calendar previousAllocationBatchDate = Calendar.getInstance();
        previousAllocationBatchDate.setTime(allocationRunBatch.getCalculationDate());
        previousAllocationBatchDate.add(Calendar.DAY_OF_MONTH, -1);
        String jpqlPrevPostingBatch = "select batch from PostingBatch batch where batch.postingDate = (select max(maxBatch.postingDate) from PostingBatch maxBatch)";
        PostingBatch prevPostingBatch = runJPQLQueryWithSingleResult(jpqlPrevPostingBatch, PostingBatch.class);
        if (prevPostingBatch != null && !DateUtils.isSameDay(previousAllocationBatchDate.getTime(), prevPostingBatch.getPostingDate())) {
            batchItemsProcessingLogManager.makeLogEntry(null, CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Previous day's accounting data missing");
            LOGGER.warn("The dates do not match: " + (previousAllocationBatchDate.getTime().toString()) + ", " + (prevPostingBatch.getPostingDate().toString()));
            throw new CSIllegalArgumentException("Previous day's accounting data missing", null);
        }

        // Keyed by currency, GL account and trading partner, this holds yesterday's balances.
        // Matched entries are removed while today's rows are processed, so whatever is left
        // afterwards had no allocation today.
        Map<CurrencyGLAccountTradingPartnerTriplet, PostingRecord> previousPostingsMap = new HashMap<>();
        if (prevPostingBatch != null) {
            String jpqlPreviousPostings = "select postingRecord " +
                                          "from PostingRecord postingRecord " +
                                          "where postingRecord.postingBatch = ? " +
                                          " and postingRecord.glAccountNumber != ?" +
                                          "order by postingRecord.currency, postingRecord.postedValue";
            // The previous batch and the balancing account are passed as the query's two
            // parameters, which leaves earlier balancing records out of the carried-over balances.
            List<PostingRecord> previousPostingRecords = runJPQLQuery(jpqlPreviousPostings, PostingRecord.class, prevPostingBatch, balancingGLAcc);
            if (previousPostingRecords != null && previousPostingRecords.size() != 0) {
                for (PostingRecord postingRecord : previousPostingRecords) {
                    previousPostingsMap.put(
                        new CurrencyGLAccountTradingPartnerTriplet(postingRecord.getCurrency(), postingRecord.getGlAccountNumber(), postingRecord.getTradingPartnerId()),
                        postingRecord);
                }
            }
        }

        //c. Summarize Posting Results
        //Select all PostingAllocationValue from given batch, aggregate it by currency, trading partner and analytical account and calculate new PostedValue.
        String jpqlLoanAssetAlloc = "select "
                + "laar.postingAllocatedValueCurrency, laar.tradingPartnerId, cts.analyticalAccount, sum(laar.postingAllocatedValue), "
                + "sum(round(laar.postingAllocatedValueBCCY, 2)) "
                + "from LoanAssetAllocationResult laar "
                + " inner join laar.collateralAsset asset inner join asset.collateralTypeSettings cts "
                + " where laar.allocationRunBatch = ? and laar.postingAllocatedValue <> 0 "
                + "group by laar.postingAllocatedValueCurrency, laar.tradingPartnerId, cts.analyticalAccount  "
                + "order by laar.postingAllocatedValueCurrency ";

        List<?> resultList = runJPQLQuery(jpqlLoanAssetAlloc, allocationRunBatch);
        // An empty result ends the run with a critical log entry and an exception, so no empty
        // posting batch is ever saved.
        if (resultList == null || resultList.size() == 0) {
            batchItemsProcessingLogManager.makeLogEntry(null, CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "There is no data for accounting");
            throw new CSIllegalArgumentException("There is no data for accounting", null);
        }

        List<PostingRecord> postingRecords = new ArrayList<>();
        for (Object row : resultList) {
            // The indices follow the select order of the query above: 0 is currency, 1 is trading
            // partner, 2 is account, 3 is the sum and 4 is the base-currency sum.
            Object[] rowValues = (Object[]) row;
            PostingRecord postingRecord = new PostingRecord();
            postingRecord.setState("CREATED");
            postingRecord.setCostCentre(costCentre);
            postingRecord.setProfitCentre(profitCentre);
            postingRecord.setCurrency((String) rowValues[0]);
            BigDecimal balance = (BigDecimal) rowValues[3];
            BigDecimal balanceBCCY = (BigDecimal) rowValues[4];
            postingRecord.setBalance(balance);
            postingRecord.setBalanceBCCY(balanceBCCY);
            postingRecord.setGlAccountNumber((String) rowValues[2]);
            postingRecord.setPostingDate(sysDate);
            postingRecord.setTradingPartnerId((String) rowValues[1]);

            CurrencyGLAccountTradingPartnerTriplet mapKey = new CurrencyGLAccountTradingPartnerTriplet(postingRecord.getCurrency(),
                                                                                                       postingRecord.getGlAccountNumber(),
                                                                                                       postingRecord.getTradingPartnerId());
            // A combination seen for the first time starts from a zero previous balance, so its
            // whole balance is posted.
            PostingRecord previousPostingRecord = previousPostingsMap.get(mapKey);
            BigDecimal previousBalance;
            BigDecimal previousBalanceBCCY;
            if (previousPostingRecord == null) {
                previousBalance = BigDecimal.ZERO;
                previousBalanceBCCY = BigDecimal.ZERO;
            } else {
                previousBalance = previousPostingRecord.getBalance();
                previousBalanceBCCY = previousPostingRecord.getBalanceBCCY();
                previousPostingsMap.remove(mapKey);
            }

            postingRecord.setPreviousBalance(previousBalance);
            postingRecord.setPreviousBalanceBCCY(previousBalanceBCCY);
            // The posted value is the day's change, not the balance. For example, a previous
            // balance of 100 and a new balance of 150 post 50; a new balance of 60 posts -40. The
            // base-currency posted value is derived from this change by RateHelper rather than
            // from the two base-currency balances.
            postingRecord.setPostedValue(postingRecord.getBalance().subtract(postingRecord.getPreviousBalance()));
            postingRecord.setPostedValueBCCY(RateHelper.getInstance().exchange(postingRecord.getPostedValue(), postingRecord.getCurrency(), 2));
            postingRecords.add(postingRecord);
        }

        // Each leftover combination is closed out: its balance becomes zero and the whole previous
        // balance is posted back. For example, a previous balance of 80 posts -80. Cost and profit
        // centre are copied from the old record instead of taken from the current properties.
        for (PostingRecord previousPostingRecord : previousPostingsMap.values()) {
            if (!previousPostingRecord.getGlAccountNumber().equals(balancingGLAcc)) {
                PostingRecord postingRecord = new PostingRecord();
                postingRecord.setState("CREATED");
                postingRecord.setBalance(BigDecimal.ZERO);
                postingRecord.setBalanceBCCY(BigDecimal.ZERO);
                postingRecord.setGlAccountNumber(previousPostingRecord.getGlAccountNumber());
                postingRecord.setCostCentre(previousPostingRecord.getCostCentre());
                postingRecord.setPreviousBalance(previousPostingRecord.getBalance());
                postingRecord.setPreviousBalanceBCCY(previousPostingRecord.getBalanceBCCY());
                postingRecord.setPostedValue(NullSafeBigDecimalMethod.subtract(postingRecord.getBalance(), postingRecord.getPreviousBalance()));
                postingRecord.setPostedValueBCCY(RateHelper.getInstance().exchange(postingRecord.getPostedValue(), previousPostingRecord.getCurrency(), 2));
                postingRecord.setProfitCentre(previousPostingRecord.getProfitCentre());
                postingRecord.setCurrency(previousPostingRecord.getCurrency());
                postingRecord.setTradingPartnerId(previousPostingRecord.getTradingPartnerId());
                postingRecord.setPostingDate(sysDate);
                postingRecords.add(postingRecord);
            }
        }

        // Sorting by currency puts all records of one currency next to each other, which the
        // per-currency sums below depend on.
        Collections.sort(postingRecords, getPostingRecordComparator());

        //d. Create Posting Results for negative balancing side and positive balancing side  
        // and create records in DB
        List<PostingRecord> postingRecordsWithBalancingRecords = new ArrayList<>(postingRecords);
        // The sums are per currency. When the currency changes between neighbouring sorted
        // records, balancing records are emitted for the finished currency and the sums are reset.
        // The call after the loop covers the last currency.
        String previousCurrency = "";
        BigDecimal positivesSum = BigDecimal.ZERO;
        BigDecimal negativesSum = BigDecimal.ZERO;
        BigDecimal positivesSumBCCY = BigDecimal.ZERO;
        BigDecimal negativesSumBCCY = BigDecimal.ZERO;
        for (int i = 0; i < postingRecords.size(); i++) {
            PostingRecord postingRecord = postingRecords.get(i);
            if (i != 0) {
                if (!postingRecord.getCurrency().equals(previousCurrency)) {
                    addBalancingRecords(postingRecordsWithBalancingRecords, previousCurrency, positivesSum, negativesSum, positivesSumBCCY, negativesSumBCCY);
                    negativesSum = BigDecimal.ZERO;
                    positivesSum = BigDecimal.ZERO;
                    negativesSumBCCY = BigDecimal.ZERO;
                    positivesSumBCCY = BigDecimal.ZERO;
                }
            }

            // Zero posted values fall into the negative branch but add nothing. For example, EUR
            // postings of -30, -10 and 50 give a negative sum of -40 and a positive sum of 50.
            if (postingRecord.getPostedValue().compareTo(BigDecimal.ZERO) > 0) {
                positivesSum = positivesSum.add(postingRecord.getPostedValue());
                positivesSumBCCY = positivesSumBCCY.add(postingRecord.getPostedValueBCCY());
            } else {
                negativesSum = negativesSum.add(postingRecord.getPostedValue());
                negativesSumBCCY = negativesSumBCCY.add(postingRecord.getPostedValueBCCY());
            }

            previousCurrency = postingRecord.getCurrency();
        }
        addBalancingRecords(postingRecordsWithBalancingRecords, previousCurrency, positivesSum, negativesSum, positivesSumBCCY, negativesSumBCCY);
        // The second sort places the balancing records among the others by currency and posted
        // value.
        Collections.sort(postingRecordsWithBalancingRecords, getPostingRecordComparator());

        //e. Create Posting Batch
        PostingBatch postingBatch = new PostingBatch();
        postingBatch.setStartOfProcessing(startTime);
        // The calculation date is taken from the start time in the day-resolution date format. The
        // posting date, by contrast, is the system date.
        String actualDate = new SimpleDateFormat(DateResolution.DAY.getDateFormat()).format(startTime);
        postingBatch.setCalculationDate(DateResolutionUtil.toDate(actualDate));
        postingBatch.setPostingRecords(new LinkedHashSet<>(postingRecordsWithBalancingRecords));
        postingBatch.setPostingDate(sysDate);
        postingBatch.setEndOfProcessing(new Date());
        postingBatch.setState("CREATED");
        postingBatch.setAllocationRunBatch(allocationRunBatch);

        // Each record must point back to the batch before saving, since the records are stored by
        // their own saveBatch call after the batch.
        for (PostingRecord postingRecord : postingRecordsWithBalancingRecords) {
            postingRecord.setPostingBatch(postingBatch);
        }

        save((AuditedEntity) postingBatch, executionContext);

        saveBatch(postingRecordsWithBalancingRecords, executionContext);

        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    /**
     * @return A comparator which sorts PostingRecords first by currency and then by value.
     */
    private Comparator<PostingRecord> getPostingRecordComparator() {
        // Both currency and posted value are compared directly, so every record sorted here must
        // have both set, including balancing records.
        return new Comparator<PostingRecord>() {
            @Override
            public int compare(PostingRecord o1, PostingRecord o2) {
                int result = o1.getCurrency().compareTo(o2.getCurrency());
                if (result == 0) {
                    // Within a currency, records run from the most negative posted value to the
                    // most positive.
                    result = o1.getPostedValue().compareTo(o2.getPostedValue());
                }
                return result;
            }
        };
    }

    @Override
    public List<PostingRecord> readAllPostingRecords() {
        Date sysdate = batchManager.getSystemDate();

        // Only records of batches posted on the current system date are returned, and records with
        // a zero change are left out.
        String jpql = "select postingRecord from PostingBatch postingBatch "
                      + "inner join postingBatch.postingRecords postingRecord "
                      + " where postingBatch.postingDate = ? and postingRecord.postedValue <> 0 "
                      + " order by postingRecord.currency, postingRecord.postedValue ";

        return runJPQLQuery(jpql, PostingRecord.class, sysdate);
    }

    @Override
    public String getAccountingCompany() {
        // The five property getters below share one pattern: they look the property up by its full
        // path and return its value trimmed, or null when the property does not exist.
        SystemPropertyEntity systemProperty = systemPropertyManager.getSystemProperty("cscollateral/SapCollateralAccounting/accountingCompany");
        return systemProperty == null ? null : systemProperty.getValue().trim();
    }

    @Override
    public String getTransactionText() {
        SystemPropertyEntity systemProperty = systemPropertyManager.getSystemProperty("cscollateral/SapCollateralAccounting/transactionText");
        return systemProperty == null ? null : systemProperty.getValue().trim();
    }

    @Override
    public String getProfitCentre() {
        SystemPropertyEntity systemProperty = systemPropertyManager.getSystemProperty("cscollateral/SapCollateralAccounting/profitCentre");
        return systemProperty == null ? null : systemProperty.getValue().trim();
    }

    @Override
    public String getCostCentre() {
        SystemPropertyEntity systemProperty = systemPropertyManager.getSystemProperty("cscollateral/SapCollateralAccounting/costCentre");
        return systemProperty == null ? null : systemProperty.getValue().trim();
    }

    @Override
    public String getBalancingAccount() {
        SystemPropertyEntity systemProperty = systemPropertyManager.getSystemProperty("cscollateral/SapCollateralAccounting/balancingGLAcc");
        return systemProperty == null ? null : systemProperty.getValue().trim();
    }

    /**
     * Each side gets its own record, and only when it is non-zero. With the EUR example, the
     * negative sum -40 gives a balancing record of 40 and the positive sum 50 gives one of -50, so
     * each currency nets to zero.
     */
    private void addBalancingRecords(List<PostingRecord> postingRecordsWithBalancingRecords, String currency, BigDecimal positivesSum, BigDecimal negativesSum,
            BigDecimal positivesSumBCCY, BigDecimal negativesSumBCCY) {
        if (negativesSum.compareTo(BigDecimal.ZERO) < 0) {
            PostingRecord negativesBalancingRecord = createBalancingRecord(currency, negativesSum, negativesSumBCCY);
            postingRecordsWithBalancingRecords.add(negativesBalancingRecord);
        }

        if (positivesSum.compareTo(BigDecimal.ZERO) > 0) {
            PostingRecord positivesBalancingRecord = createBalancingRecord(currency, positivesSum, positivesSumBCCY);
            postingRecordsWithBalancingRecords.add(positivesBalancingRecord);
        }
    }

    /**
     * The record's posted values are the negated sums. All balances are zero, and it is booked on
     * the balancing account with no trading partner. This keeps it out of the carried-over
     * balances the next day, because that query excludes the balancing account.
     */
    private PostingRecord createBalancingRecord(String currency, BigDecimal postedValue, BigDecimal postedValueBCCY) {
        PostingRecord balancingRecord = new PostingRecord();
        balancingRecord.setCurrency(currency);
        balancingRecord.setPostedValue(postedValue.negate());
        balancingRecord.setPostedValueBCCY(postedValueBCCY.negate());
        balancingRecord.setGlAccountNumber(balancingGLAcc);
        balancingRecord.setBalance(BigDecimal.ZERO);
        balancingRecord.setBalanceBCCY(BigDecimal.ZERO);
        balancingRecord.setPreviousBalance(BigDecimal.ZERO);
        balancingRecord.setPreviousBalanceBCCY(BigDecimal.ZERO);
        balancingRecord.setTradingPartnerId(null);
        balancingRecord.setCostCentre(costCentre);
        balancingRecord.setProfitCentre(profitCentre);
        balancingRecord.setPostingDate(sysDate);
        balancingRecord.setState("CREATED");
        return balancingRecord;
    }

    /**
     * Map key for matching today's aggregated rows with the previous day's records.
     */
    private class CurrencyGLAccountTradingPartnerTriplet {
        private String currency;
        private String glAccountNo;
        private String tradingPartnerId;

        CurrencyGLAccountTradingPartnerTriplet(String currency, String glAccountNo, String tradingPartnerId) {
            this.currency = currency;
            this.glAccountNo = glAccountNo;
            this.tradingPartnerId = tradingPartnerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CurrencyGLAccountTradingPartnerTriplet)) {
                return false;
            }

            CurrencyGLAccountTradingPartnerTriplet that = (CurrencyGLAccountTradingPartnerTriplet) o;

            // Currency and GL account are dereferenced directly, so both must be non-null. The
            // trading partner may be null, and two null partners are treated as equal.
            if (!currency.equals(that.currency)) {
                return false;
            }
            if (!glAccountNo.equals(that.glAccountNo)) {
                return false;
            }
            return tradingPartnerId != null ? tradingPartnerId.equals(that.tradingPartnerId) : that.tradingPartnerId == null;

        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals, with a null partner counted as 0, so keys
            // that are equal land in the same hash bucket.
            int result = currency.hashCode();
            result = 31 * result + glAccountNo.hashCode();
            result = 31 * result + (tradingPartnerId != null ? tradingPartnerId.hashCode() : 0);
            return result;
        }
    }
}
