/*
 * Works out how often a collateral asset must be revalued and monitored, and the next working day
 * on which each is due. The public entry point first picks a frequency from the asset's subtype
 * settings, using the client categories of its main debtors. It then turns that frequency and any
 * user-set one into candidate dates, keeps the earlier candidate, and writes the result back onto
 * the asset. Holiday checks read a shared holiday cache that loadCaches fills. Loan risk sums,
 * system properties and annual loan review dates can shorten the interval or shift the date.
 */
package cz.talberia.colmanejb.frequency;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;
import cz.talberia.colmanapi.fequency.FrequencyContainer;
import cz.talberia.colmanapi.fequency.FrequencyElement;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.rate.model.Holiday;
import hu.appello.rateapi.ejb.HolidayManager;
import hu.appello.rateapi.util.HolidayType;
import hu.appello.webdp.api.cache.AbstractCacheLoader;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


@Stateless
public class FrequencyCalculationManagerBean extends AbstractManager implements FrequencyCalculationManager{

    protected static final Logger logger = LoggerFactory.getLogger(FrequencyCalculationManagerBean.class);
    /**
     * System property keys. The two EUR limits pick the loan threshold for FREQ_3ORNA or
     * FREQ_3OR6, and the percentage sets the width of the band around that threshold.
     */
    private static final String LOAN_LIMIT_EUR_3_OR_NA = "cscollateral/NextRevaluationCalculation/3orNALoanLimitEUR";
    private static final String LOAN_LIMIT_EUR_3_OR_6 = "cscollateral/NextRevaluationCalculation/3or6LoanLimitEUR";
    private static final String LOAN_LIMIT_PERCENT = "cscollateral/NextRevaluationCalculation/limitPercent";
    /**
     * Used only to format dates in debug log lines.
     */
    private static final ConcurrentSimpleDateFormat dateFormat =  new ConcurrentSimpleDateFormat("yyyy-MM-dd");
    /**
     * Compared with each main debtor's client category to decide which subtype-settings period
     * applies.
     */
    private static final String CLIENT_CATEGORY_CORPORATE = "CORPORATE";
    private static final String CLIENT_CATEGORY_MSE = "MSE";
    private static final String CLIENT_CATEGORY_RETAIL = "RETAIL";

    @EJB
    HolidayManager holidayManager;
    @EJB
    CollateralManager collateralManager;
    @EJB
    CollateralAssetManager collateralAssetManager;
    @EJB
    CSBatchManager batchManager;
    @EJB
    CollateralAssetBatchHelper collateralAssetBatchHelper;
    @EJB
    SystemPropertyManager systemPropertyManager;
    @EJB
    BasicLoanManager basicLoanManager;
    @EJB
    ValuationManager valuationManager;

    /**
     * Created lazily by getFrequencyContainer on first use within a bean instance.
     */
    private FrequencyContainer frequencyContainer;
    @EJB
    private WebdpCacheManager cacheManager;
    /**
     * Keyed by the millisecond value of each holiday's date, so isHoliday must build the same
     * midnight value to get a hit.
     */
    private WebdpCache<Long, Holiday> holidayCache;


    @PostConstruct
    public void initCache() {
        // Only fetches the named cache; it stays unfilled until loadCaches runs its loader.
        holidayCache = (WebdpCache<Long, Holiday>) cacheManager.getCache("HOLIDAY_CACHE");

    }

    @Override
    public void loadCaches() {
        // The loader is also registered on the cache, so any later reload repeats the same
        // clear-and-fill.
        AbstractCacheLoader holidayCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                List<Holiday> allHoliday = findAll(Holiday.class);
                // Clearing first drops holidays that were deleted since the last load. A later
                // entry with the same timestamp replaces an earlier one.
                holidayCache.clear();
                for (Holiday holiday : allHoliday) {
                    holidayCache.put(holiday.getHolidayDate().getTime(), holiday);
                }
            }
        };
        holidayCache.setCacheLoader(holidayCacheLoader);
        holidayCacheLoader.load();
    }

    @Override
    public void setEvaluationAndMonitoringFrequencyAndNextDate(CollateralAsset collateralAsset, boolean eodMode) {

        if (null == collateralAsset) {
            return;
        }
        // The subtype frequency comes from the strictest period among the debtors' client
        // categories. If the subtype settings are missing, this call throws
        // IllegalArgumentException before any field is touched.
        FrequencyElement revaluationFrequencyFromSubtypeSettings = getMaxRevaluationFrequency(collateralAsset, eodMode);

        Pair<Date, String> nextDateAndNullOr3Or6PairFromSubtypeSettings = getNextDate(collateralAsset, revaluationFrequencyFromSubtypeSettings, false, eodMode);
        FrequencyElement revaluationFrequencyFromUser = getFrequencyContainer().getAllFrequencyMap().get(collateralAsset.getUserSetRevPeriod());
        Pair<Date, String> nextDateAndNullOr3Or6PairFromUser;
        // With FREQ_N the user's stored expected date is taken as it is, with no calculation, so a
        // manually entered date survives.
        if (revaluationFrequencyFromUser != null && FrequencyContainer.FREQ_N.equals(revaluationFrequencyFromUser.getFrequencyName())) {
            nextDateAndNullOr3Or6PairFromUser = new Pair<Date, String>(collateralAsset.getUserSetDateOfExpRev(), null);
        } else {
            nextDateAndNullOr3Or6PairFromUser = getNextDate(collateralAsset, revaluationFrequencyFromUser, false, eodMode);
        }
        // Nulls are skipped. For example, a subtype candidate of null and a user candidate of day
        // 40 give day 40. If both candidates are null, the result is null and the subtype branch
        // below runs.
        Date lowestDate = getLowestDate(nextDateAndNullOr3Or6PairFromSubtypeSettings.getFirst(), nextDateAndNullOr3Or6PairFromUser.getFirst());
        // Both frequencies go into one set, so a null one is ignored. If both are null, the set
        // holds a single null and getMinFrequency returns null, not FREQ_N.
        FrequencyElement lowestFrequency = getMinFrequency(new HashSet<FrequencyElement>(Arrays.asList(revaluationFrequencyFromSubtypeSettings, revaluationFrequencyFromUser)));
        // A tie goes to the subtype settings, and in that branch the user fields are cleared by
        // passing nulls.
        if (lowestDate == null || lowestDate.equals(nextDateAndNullOr3Or6PairFromSubtypeSettings.getFirst())) {
            setAssetRevaluationProperty(collateralAsset, lowestFrequency, lowestDate, null, null, nextDateAndNullOr3Or6PairFromSubtypeSettings.getSecond(), eodMode);
            // If no expected date came out, the user's period is put back so that the user's
            // choice is not lost when neither source produced a date.
            if (revaluationFrequencyFromUser != null && collateralAsset.getDateOfExpectedRevaluation() == null) {
                collateralAsset.setRevaluationFrequency(revaluationFrequencyFromUser.getFrequencyName());
                collateralAsset.setUserSetRevPeriod(revaluationFrequencyFromUser.getFrequencyName());
                collateralAsset.setCalculatedRevaluationFrequency(nextDateAndNullOr3Or6PairFromUser.getSecond());
            }
        } else if (lowestDate.equals(nextDateAndNullOr3Or6PairFromUser.getFirst())) {
            // The user's candidate is earlier, so it becomes both the expected date and the
            // user-set date. The strictest frequency is still stored as the revaluation frequency.
            setAssetRevaluationProperty(collateralAsset, lowestFrequency, lowestDate, revaluationFrequencyFromUser, lowestDate, nextDateAndNullOr3Or6PairFromUser.getSecond(), eodMode);
        }

        // A null flag counts as not required, so the monitoring fields are left as they were.
        if (Boolean.TRUE.equals(collateralAsset.getCollateralTypeSettings().getMonitoringRequired())) {


            FrequencyElement monitoringFrequencyFromSubtypeSettings = getMaxMonitoringFrequency(collateralAsset, eodMode);
            nextDateAndNullOr3Or6PairFromSubtypeSettings = getNextDate(collateralAsset, monitoringFrequencyFromSubtypeSettings, true, eodMode);

            FrequencyElement monitoringFrequencyFromUser = getFrequencyContainer().getAllFrequencyMap().get(collateralAsset.getUserSetMonitoringPeriod());
            if (monitoringFrequencyFromUser != null && FrequencyContainer.FREQ_N.equals(monitoringFrequencyFromUser.getFrequencyName())) {
                nextDateAndNullOr3Or6PairFromUser = new Pair<Date, String>(collateralAsset.getUserSetDateOfMonitoring(), null);
            } else {
                nextDateAndNullOr3Or6PairFromUser = getNextDate(collateralAsset, monitoringFrequencyFromUser, true, eodMode);
            }
            lowestDate = getLowestDate(nextDateAndNullOr3Or6PairFromSubtypeSettings.getFirst(), nextDateAndNullOr3Or6PairFromUser.getFirst());

            if (lowestDate == null || lowestDate.equals(nextDateAndNullOr3Or6PairFromSubtypeSettings.getFirst())) {
                // Unlike revaluation, monitoring stores the subtype frequency itself rather than
                // the stricter of the two, and the date is not aligned to the annual review.
                setAssetMonitoringProperty(collateralAsset, monitoringFrequencyFromSubtypeSettings, nextDateAndNullOr3Or6PairFromSubtypeSettings.getFirst(), null, null, nextDateAndNullOr3Or6PairFromSubtypeSettings.getSecond());
            } else if (lowestDate.equals(nextDateAndNullOr3Or6PairFromUser.getFirst())) {
                setAssetMonitoringProperty(collateralAsset, monitoringFrequencyFromUser, nextDateAndNullOr3Or6PairFromUser.getFirst(), monitoringFrequencyFromUser, nextDateAndNullOr3Or6PairFromUser.getFirst(), nextDateAndNullOr3Or6PairFromUser.getSecond());
            }

            // Runs after either branch, so the user's monitoring candidate is kept even when the
            // subtype date won and the branch above cleared it.
            collateralAsset.setUserSetDateOfMonitoring(nextDateAndNullOr3Or6PairFromUser.getFirst());
        }
    }


    /**
     * Every revaluation field is written on each call, and null arguments clear the matching
     * field. The expected date is first moved to a working day and possibly aligned to the loans'
     * annual review.
     */
    private void setAssetRevaluationProperty(CollateralAsset collateralAsset, FrequencyElement revaluationFrequency, Date dateOfExpectedRevaluation, FrequencyElement userDefRevaluationFrequency, Date userDefDateOfExpectedRevaluation, String calculatedRevaluationFrequency, boolean eodMode) {
        Date newDateOfExpectedRevaluation = synchronizeEvaluationDateForAnnualReview(collateralAsset, dateOfExpectedRevaluation, eodMode);
        collateralAsset.setRevaluationFrequency(revaluationFrequency == null ? null : revaluationFrequency.getFrequencyName());
        collateralAsset.setDateOfExpectedRevaluation(newDateOfExpectedRevaluation);
        collateralAsset.setUserSetRevPeriod(userDefRevaluationFrequency == null ? null : userDefRevaluationFrequency.getFrequencyName());
        collateralAsset.setUserSetDateOfExpRev(userDefDateOfExpectedRevaluation);
        collateralAsset.setCalculatedRevaluationFrequency(calculatedRevaluationFrequency);
    }

    private void setAssetMonitoringProperty(CollateralAsset collateralAsset, FrequencyElement monitoringFrequency, Date dateOfExpectedMonitoring, FrequencyElement userDefMonitoringFrequency, Date userDefDateOfExpectedMonitoring, String calculatedMonitoringFrequency) {
        collateralAsset.setMonitoringFrequency(monitoringFrequency == null ? null : monitoringFrequency.getFrequencyName());
        collateralAsset.setDateOfExpectedMonitoring(dateOfExpectedMonitoring);
        collateralAsset.setUserSetMonitoringPeriod(userDefMonitoringFrequency == null ? null : userDefMonitoringFrequency.getFrequencyName());
        collateralAsset.setUserSetDateOfMonitoring(userDefDateOfExpectedMonitoring);
        collateralAsset.setCalculatedMonitoringFrequency(calculatedMonitoringFrequency);
    }

    /**
     * Returns the earliest non-null date, or null when all are null. For equal dates the first one
     * seen is kept.
     */
    private Date getLowestDate(Date... dates) {
        Date lowestDate = null;
        for (Date date : dates) {
            if (date != null && (lowestDate == null || date.before(lowestDate))) {
                lowestDate = date;
            }
        }
        return lowestDate;
    }


    public List<FrequencyElement> getAvailableFrequencies(CollateralAsset collateralAsset, boolean monitoring, List<PartnerLoanRole> mainDebtorsOfAsset) {
        return getAvailableFrequency(collateralAsset, monitoring, mainDebtorsOfAsset);
    }

    public List<FrequencyElement> getAvailableFrequencies(CollateralAsset collateralAsset, boolean monitoring) {
        return getAvailableFrequency(collateralAsset, monitoring, null);
    }

    /**
     * FREQ_V is included only when needOnRequest is true. Each code element is looked up again in
     * the container map by name, so every name must be a key there.
     */
    public List<CodeElement> getAvailableFrequencyCodeElements(CollateralAsset collateralAsset, boolean monitoring, boolean needOnRequest, List<PartnerLoanRole> mainDebtorsOfAsset) {
        List<CodeElement> result = Lists.newArrayList();
        for (FrequencyElement availableFrequency : getAvailableFrequency(collateralAsset, monitoring, mainDebtorsOfAsset)) {
            if (!availableFrequency.getFrequencyName().equals(FrequencyContainer.FREQ_V) || (availableFrequency.getFrequencyName().equals(FrequencyContainer.FREQ_V) && needOnRequest)) {
                result.add(getFrequencyContainer().getAllFrequencyMap().get(availableFrequency.getFrequencyName()).getFrequencyCodeElement());
            }
        }
        return result;
    }

    public FrequencyElement getMaxRevaluationFrequency(CollateralAsset collateralAsset, boolean eodMode, List<PartnerLoanRole> mainDebtorsOfAsset) {
        return getFrequency(collateralAsset, false, eodMode, mainDebtorsOfAsset);
    }

    public FrequencyElement getMaxMonitoringFrequency(CollateralAsset collateralAsset, boolean eodMode, List<PartnerLoanRole> mainDebtorsOfAsset) {
        return getFrequency(collateralAsset, true, eodMode, mainDebtorsOfAsset);
    }

    public FrequencyElement getMaxRevaluationFrequency(CollateralAsset collateralAsset, boolean eodMode) {
        return getFrequency(collateralAsset, false, eodMode, null);
    }

    public FrequencyElement getMaxMonitoringFrequency(CollateralAsset collateralAsset, boolean eodMode) {
        return getFrequency(collateralAsset, true, eodMode, null);
    }

    /**
     * Only a holiday or weekend moves the date forward. A working day comes back unchanged, with
     * its time of day kept.
     */
    public Date getNextWorkDay(Date date) {

        if (null == date) {
            return null;
        }
        Date newDate = date;
        if (isHoliday(date)) {
            newDate = getNextWorkday(date);
        }
        logger.debug(dateFormat.format(newDate) + " is not Holiday");
        return newDate;
    }

    /**
     * Steps back one day at a time until isHoliday is false. Because that check only looks at the
     * cache, an empty cache returns the input date.
     */
    public Date getPrevWorkDay(Date date) {
        if (null == date) {
            return null;
        }

        Calendar newDate = new GregorianCalendar();
        newDate.setTime(date);
        if (isHoliday(date)) {
            while (isHoliday(newDate.getTime())) {
                logger.debug(dateFormat.format(newDate.getTime()) + " is Holiday, decreas Date");
                newDate.add(Calendar.DATE, -1);
            }
        }
        logger.debug(dateFormat.format(newDate.getTime()) + " is not Holiday");
        return newDate.getTime();
    }

    /**
     * Formatting and then parsing with a day-only pattern drops the time of day in the default
     * time zone. For example, a date at 15:30 becomes midnight of the same day and matches the
     * cache key. Only the HOLIDAY and WEEKEND types count, and other holiday types are treated as
     * working days.
     */
    public Boolean isHoliday(Date date) {
       try {
           DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
           Date dateWithZeroTime = formatter.parse(formatter.format(date));
           Holiday holiday = holidayCache.get(dateWithZeroTime.getTime());
           return holiday != null && (HolidayType.HOLIDAY.equals(holiday.getType()) || HolidayType.WEEKEND.equals(holiday.getType()));
       } catch (ParseException e) {
           logger.error("Parsing error:", e);
           return false ;
       }
    }

    /**
     * Moves at least one day forward before checking, so this always returns a later date than its
     * input.
     */
    private Date getNextWorkday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        rollDay(cal);
        while (isHoliday(cal.getTime())) {
            rollDay(cal);
        }
        return cal.getTime();
    }

    private void rollDay(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
    }


    /**
     * Wraps getBaseNextDate. For a real frequency on an asset without a minimum default date, the
     * date is dropped unless the asset has a qualifying valuation or is in modeling. The second
     * value of the pair is always kept.
     */
    public Pair<Date, String> getNextDate(CollateralAsset collateralAsset, FrequencyElement frequency, boolean monitoring, boolean eodMode) {
        Pair<Date, String> baseNextDate = getBaseNextDate(collateralAsset, frequency, monitoring, eodMode);
        if (baseNextDate != null) {
            if (frequency != null && !FrequencyContainer.FREQ_N.equals(frequency.getFrequencyName())) {
                if (collateralAsset.getMinDefaultDate() == null) {

                    // The asset is reloaded by id so that its valuations come from the database
                    // and not from the object passed in.
                    Set<Evaluation> evaluations = find(CollateralAsset.class, collateralAsset.getId()).getValuations();
                    // Valuations with a type in this list do not count. A floating asset excludes
                    // only "W1", and any other asset also excludes "H".
                    List<String> excludedTypes = collateralAsset.isFloatingAsset() ? Arrays.asList("W1") : Arrays.asList("H", "W1");
                    boolean hasValuation = false;
                    boolean hasMonitoring = false;
                    // If the collateral asset has no evaluation no monitoring (during a whole collateral asset lifetime), stop frequency calculation
                    if (CollectionUtils.isNotEmpty(evaluations)) {
                        for (Evaluation evaluation : find(CollateralAsset.class, collateralAsset.getId()).getValuations()) {
                            if (!excludedTypes.contains(evaluation.getEvaluationType())) {
                                hasValuation = true;
                                // For revaluation, one counted valuation is enough. For
                                // monitoring, the loop goes on until it finds a valuation that
                                // valuationManager treats as monitoring. Any counted valuation
                                // still sets hasValuation, which on its own keeps the date.
                                if (!monitoring) {
                                    break;
                                } else {
                                    if(valuationManager.isMonitoringType(evaluation)) {
                                        hasMonitoring = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!hasValuation && !hasMonitoring && !collateralAssetBatchHelper.isAssetModeling(collateralAsset)) {
                        return new Pair<Date, String>(null, baseNextDate.getSecond());
                    }
                }
            }

        }
        return baseNextDate;
    }

    /**
     * Returns the next due date together with the frequency name chosen by the loan-limit rules
     * (FREQ_T or FREQ_X), or null for ordinary frequencies. The date is null when the interval
     * works out to zero or fewer days.
     */
    private Pair<Date, String> getBaseNextDate(CollateralAsset collateralAsset, FrequencyElement frequency, boolean monitoring, boolean eodMode) {
        Date lastDate;
        String nullOr3Or6 = null;
        if (monitoring) {
            lastDate = collateralAsset.getDateOfLastMonitoring();
        } else {
            lastDate = collateralAsset.getDateOfLastEvaluation();
        }
        if (lastDate == null) {
            // With no previous evaluation or monitoring, counting starts from the batch system
            // date.
            lastDate = batchManager.getSystemDate();
        }
        int frequencyDay = 0;
        if (frequency != null && (FrequencyContainer.FREQ_3ORNA.equals(frequency.getFrequencyName())
                || FrequencyContainer.FREQ_3OR6.equals(frequency.getFrequencyName()))) {
            BigDecimal sumRiskValueBCCY = BigDecimal.ZERO;
            // A null risk value counts as zero, so a loan without one never pushes the sum over a
            // limit.
            for (BasicLoan basicLoan : getLoansToAsset(collateralAsset, eodMode)) {
                sumRiskValueBCCY = sumRiskValueBCCY.add((basicLoan.getRiskValueBCCY() == null ? BigDecimal.ZERO : basicLoan.getRiskValueBCCY()));
            }

            String nullOr3or6 = null;

            // The current state comes from the distance to the stored expected date. More than
            // 2000 days gives "6", any other stored date gives "3", and no stored date leaves it
            // null.
            if (monitoring && collateralAsset.getDateOfExpectedMonitoring() != null
                    || !monitoring && collateralAsset.getDateOfExpectedRevaluation() != null) {
                int days_ = (monitoring
                       ? Days.daysBetween(new DateTime(lastDate), new DateTime(collateralAsset.getDateOfExpectedMonitoring())).getDays()
                       : Days.daysBetween(new DateTime(lastDate), new DateTime(collateralAsset.getDateOfExpectedRevaluation())).getDays());
                if (days_ > 2000) {
                    nullOr3or6 = "6";
                } else {
                    nullOr3or6 = "3";
                }
            }
            // Both properties must exist and hold numbers. Integer.valueOf and new BigDecimal
            // throw on text that cannot be parsed.
            int limitPercent = Integer.valueOf(systemPropertyManager.getSystemProperty(LOAN_LIMIT_PERCENT).getValue());
            String loanLimitEUR = systemPropertyManager.getSystemProperty(FrequencyContainer.FREQ_3ORNA.equals(frequency.getFrequencyName()) ? LOAN_LIMIT_EUR_3_OR_NA : LOAN_LIMIT_EUR_3_OR_6).getValue();
            BigDecimal loanLimitBCCY = RateHelper.getInstance().exchange(new BigDecimal(loanLimitEUR), "EUR");
            // The EUR limit is converted to the base currency, and riskLimit is its percentage
            // share. For example, with a converted limit of 1,000,000 and limitPercent divided by
            // HUNDRED giving 0.1, riskLimit is 100,000. That sets a lower mark of 900,000 and an
            // upper mark of 1,100,000.
            BigDecimal riskLimit = loanLimitBCCY.multiply(new BigDecimal(limitPercent).divide(NullSafeBigDecimalMethod.HUNDRED));

            if (FrequencyContainer.FREQ_3ORNA.equals(frequency.getFrequencyName())) {
                // With a stored expected date, the lower mark applies. Without one, the sum must
                // pass the upper mark. If neither holds, frequencyDay stays 0 and the method
                // returns no date and a null name.
                if (("6".equals(nullOr3or6) || "3".equals(nullOr3or6)) && sumRiskValueBCCY.compareTo(loanLimitBCCY.subtract(riskLimit)) > 0
                        || nullOr3or6 == null && sumRiskValueBCCY.compareTo(loanLimitBCCY.add(riskLimit)) > 0) {
                    frequencyDay = getFrequencyContainer().getAllFrequencyMap().get(FrequencyContainer.FREQ_T).getFrequencyDays();
                    nullOr3Or6 = FrequencyContainer.FREQ_T;
                }
            } else if (FrequencyContainer.FREQ_3OR6.equals(frequency.getFrequencyName())) {
                // The mark depends on the current state. With a sum of 950,000 and the marks
                // above, a "3" asset gets FREQ_T because 950,000 is over 900,000, while a "6"
                // asset gets FREQ_X because 950,000 is not over 1,100,000. With no stored date the
                // result is always FREQ_X.
                if ("3".equals(nullOr3or6) && sumRiskValueBCCY.compareTo(loanLimitBCCY.subtract(riskLimit)) > 0
                        || "6".equals(nullOr3or6) && sumRiskValueBCCY.compareTo(loanLimitBCCY.add(riskLimit)) > 0) {
                    frequencyDay = getFrequencyContainer().getAllFrequencyMap().get(FrequencyContainer.FREQ_T).getFrequencyDays();
                    nullOr3Or6 = FrequencyContainer.FREQ_T;
                } else {
                    frequencyDay = getFrequencyContainer().getAllFrequencyMap().get(FrequencyContainer.FREQ_X).getFrequencyDays();
                    nullOr3Or6 = FrequencyContainer.FREQ_X;
                }
            }
        } else if (frequency != null) {
            // The container works out the day count from the frequency and the start date, so the
            // length of an interval can depend on where it starts.
            frequencyDay = getFrequencyContainer().getDayNumber(frequency, lastDate);
        }
        if (frequencyDay <= 0) {
            return new Pair<Date, String>(null, nullOr3Or6);
        }
        Calendar nextDate = new GregorianCalendar();
        nextDate.setTime(lastDate);
        nextDate.add(Calendar.DATE, frequencyDay);
        logger.debug("original date: " + dateFormat.format(lastDate) + " incress days: " + frequencyDay + " new date: " + dateFormat.format(nextDate.getTime()));
        // The due day is pulled back to a working day unless that would land on or before the
        // start date. In that case it is pushed forward instead. For example, if the start date
        // plus one day is a holiday and the previous working day is the start date itself, the
        // next working day is used.
        Date prevWorkDay = getPrevWorkDay(nextDate.getTime());
        return new Pair<Date, String>(prevWorkDay.after(lastDate) ? prevWorkDay : getNextWorkDay(nextDate.getTime()), nullOr3Or6);
    }

    /**
     * Always evaluated outside EOD mode. Returns null for a null asset, an empty list when no
     * frequency applies, and otherwise the container's list for that frequency.
     */
    private List<FrequencyElement> getAvailableFrequency(CollateralAsset collateralAsset, boolean monitoring, List<PartnerLoanRole> mainDebtorsOfAsset) {

        if (null == collateralAsset) {
            return null;
        }
        FrequencyElement frequency = getFrequency(collateralAsset, monitoring, false, mainDebtorsOfAsset);
        if (frequency == null) {
            return new ArrayList<FrequencyElement>();
        } else {
            return getFrequencyContainer().getWorstFrequencyList(frequency);
        }
    }

    private FrequencyElement getFrequency(CollateralAsset collateralAsset, boolean monitoring, boolean eodMode, List<PartnerLoanRole> mainDebtorsOfAsset) {

        if (null == collateralAsset) {
            return null;
        }
        FrequencyElement frequency = getFrequencyFromMaindebtor(collateralAsset, monitoring, eodMode, mainDebtorsOfAsset);
        return (null != frequency ? frequency : null);
    }



    /**
     * Outside EOD mode, an asset whose subtype settings are a lazy proxy that has not been loaded
     * is reloaded, so the settings can be read. In EOD mode the passed object is used as it is.
     */
    protected FrequencyElement getFrequencyFromMaindebtor(CollateralAsset collateralAsset, boolean monitoring, boolean eodMode, List<PartnerLoanRole> mainDebtorsOfAsset) {

        if (null == collateralAsset) {
            return null;
        }

        if (!eodMode && !Hibernate.isInitialized(collateralAsset.getCollateralTypeSettings())) {
            collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        }
        CollateralSubtypeSettings collateralTypeSettings = collateralAsset.getCollateralTypeSettings();
        if (null == collateralTypeSettings) {
            throw new IllegalArgumentException("collateralTypeSettings of CollateralAsset doesn't exist (AssetId:" + collateralAsset.getAssetId() + ")!");
        }
        // Each client category maps to a period name in the subtype settings. A name that is not
        // in the container map gives null.
        FrequencyElement crop = getFrequencyContainer().getAllFrequencyMap().get(monitoring ? collateralTypeSettings.getMonitoringPeriodCorp() : collateralTypeSettings.getRevaluationPeriodCorp());
        logger.debug("Corporation " + (monitoring ? "Monitoring " : "Revaluation ") + "frequency type: " + crop);
        FrequencyElement mse = getFrequencyContainer().getAllFrequencyMap().get(monitoring ? collateralTypeSettings.getMonitoringPeriodMSE() : collateralTypeSettings.getRevaluationPeriodMSE());
        logger.debug("MSE " + (monitoring ? "Monitoring " : "Revaluation ") + "frequency type: " + mse);
        FrequencyElement retail = getFrequencyContainer().getAllFrequencyMap().get(monitoring ? collateralTypeSettings.getMonitoringPeriodRetail() : collateralTypeSettings.getRevaluationPeriodRetail());
        logger.debug("Retail " + (monitoring ? "Monitoring " : "Revaluation ") + "frequency type: " + retail);
        if (mainDebtorsOfAsset == null) {
            // Debtors are fetched only when the caller did not pass them, so callers that already
            // hold the list avoid another lookup.
            mainDebtorsOfAsset = collateralAssetManager.getMainDebtorsOfAsset(collateralAsset, eodMode);
        }
        Set<String> client = new HashSet<>();
        for (PartnerLoanRole partnerLoanRole : mainDebtorsOfAsset) {
            // The two try blocks are separate, so a missing partner does not stop the sjmPartner
            // category from being collected, and the reverse holds too.
            try {
                client.add(partnerLoanRole.getPartner().getClientCategory());
            } catch (NullPointerException e) {
                logger.debug("LoanAssetAllocationResult partner doesn't exist");
            }
            try {
                client.add(partnerLoanRole.getSjmPartner().getClientCategory());
            } catch (NullPointerException e) {
                logger.debug("LoanAssetAllocationResult partner doesn't exist");
            }
        }
        HashSet<FrequencyElement> frequency = new HashSet<>();
        if (client.contains(CLIENT_CATEGORY_CORPORATE)) {
            frequency.add(crop);
            logger.debug("Corporation frequency selected (" + crop + ")");
        }
        if (client.contains(CLIENT_CATEGORY_MSE)) {
            frequency.add(mse);
            logger.debug("MSE frequency selected (" + mse + ")");
        }
        if (client.contains(CLIENT_CATEGORY_RETAIL)) {
            frequency.add(retail);
            logger.debug("Retail frequency selected (" + retail + ")");
        }
        // When no debtor has one of the three categories, the set is empty and FREQ_N is returned.
        // When the matching periods are all unknown names, null is returned.
        FrequencyElement minFrequency = getMinFrequency(frequency);
        logger.debug("selected min frequency: (" + minFrequency + ")");
        return minFrequency;
    }

    /**
     * Picks the element with the lowest getOrder. For equal orders, the result depends on the
     * HashSet's iteration order. Null elements are skipped.
     */
    private FrequencyElement getMinFrequency(Set<FrequencyElement> periods) {
        if (null == periods || periods.isEmpty()) {
            return getFrequencyContainer().getAllFrequencyMap().get(FrequencyContainer.FREQ_N);
        }
        FrequencyElement min = null;
        for (FrequencyElement period : periods) {
            if (null == period) {
                continue;
            }
            if (min == null) {
                min = period;
            } else if (period.getOrder() < min.getOrder()) {
                min = period;
            }
        }
        if (null == min) {
            return null;
        }
        return min;
    }

    /**
     * Returns the next review date only when every loan that has one agrees on the same calendar
     * day. The first disagreement returns null, and loans without a review date are ignored.
     */
    private Date getUnequivocalAnnualReviewDate(CollateralAsset asset, boolean eodMode) {
        if (asset == null || CollectionUtils.isEmpty(asset.getCollaterals())) {
            return null;
        }

        Date result = null;
        for (BasicLoan basicLoan : getLoansToAsset(asset, eodMode)) {
            Date nextReviewDate = basicLoanManager.getNextReviewDate(basicLoan);
            if (nextReviewDate == null) {
                continue;
            } else if (result != null) {
                if (!sameDay(result, nextReviewDate)) {
                    return null;
                }
            } else {
                result = nextReviewDate;
            }
        }
        return result;
    }

    /**
     * Compares year and day of year in the default time zone, so times on the same day match.
     */
    private boolean sameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(date1);
        cal2.setTime(date2);

        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * The revaluation date always moves back to a working day. It moves to the annual review date
     * only if that review falls inside a window around it. The window reaches
     * revaluationLater2ClientRevision days before and revaluationPrior2ClientRevision days after
     * the revaluation date.
     */
    private Date synchronizeEvaluationDateForAnnualReview(CollateralAsset asset, Date revaluationDate, boolean eodMode) {
        if (null == asset || null == revaluationDate) {
            return null;
        }

        Date newDate = getPrevWorkDay(revaluationDate);

        Date annualReviewDate = getUnequivocalAnnualReviewDate(asset, eodMode);
        if (null != annualReviewDate) {

            // Both values are unboxed in the comparison below, so both properties must be set
            // whenever an annual review date exists.
            Integer revaluationPrior2ClientRevision = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "NextRevaluationCalculation", "revaluationPrior2ClientRevision");
            Integer revaluationLater2ClientRevision = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "NextRevaluationCalculation", "revaluationLater2ClientRevision");

            int days = Days.daysBetween(new DateTime(revaluationDate),new DateTime(annualReviewDate)).getDays();
            logger.debug("date: " + dateFormat.format(revaluationDate) + " annualReviewDate: " + dateFormat.format(annualReviewDate) + " distance: " + days + " days");
            logger.debug("Date Synchronisation range before: " + revaluationLater2ClientRevision + " after: " + revaluationPrior2ClientRevision);
            // The days value is the review date minus the revaluation date. With prior 30 and
            // later 10, a review 20 days later gives 20 and the date aligns. A review 15 days
            // earlier gives -15, which is outside the window, so the date does not align.
            if (days >= -1 * revaluationLater2ClientRevision && days <= revaluationPrior2ClientRevision) {
                newDate = getPrevWorkDay(annualReviewDate);
                // Aligning must not move the date before the last evaluation. If it would, the
                // working-day version of the original date is kept.
                if(asset.getDateOfLastEvaluation() != null && newDate.before(asset.getDateOfLastEvaluation())) {
                    newDate = getPrevWorkDay(revaluationDate);
                }
            }
        }
        logger.debug("oldDate: " + dateFormat.format(revaluationDate) + " new Date: " + dateFormat.format(newDate));
        return newDate;
    }

    public FrequencyContainer getFrequencyContainer() {
        if (frequencyContainer == null) {
            frequencyContainer = new FrequencyContainer();
        }
        return frequencyContainer;
    }

    /**
     * In EOD mode the loans are collected from the objects already in memory. Only collaterals in
     * the activated or preactivated state count, and only loans whose state is active. Outside EOD
     * mode the lookup goes to basicLoanManager.
     */
    private List<BasicLoan> getLoansToAsset(CollateralAsset collateralAsset, boolean eodMode) {
        if (eodMode) {
            List<BasicLoan> loansToAsset = Lists.newArrayList();
            for (Collateral collateral : collateralAsset.getCollaterals()) {
                if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                    for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                        if ("active".equals(link.getLoan().getState())) {
                            loansToAsset.add(link.getLoan());
                        }
                    }
                }
            }
            return loansToAsset;
        }
        return basicLoanManager.getLoansToAssetNotEodMode(collateralAsset);
    }
}
