/*
 * Converts amounts between currencies through one base currency, using rates that RateManager
 * returns for the batch system date and a rate type, and rounds results to per-currency scales. A
 * lazily created singleton looks up its EJBs once, then reads the base currency and the rounding
 * lists from system properties and keeps them in fields. A conversion into the base currency
 * passes the amount and the source currency's rate to NullSafeBigDecimalMethod.multiple. A
 * conversion onward to another currency then passes that result and the target's rate to
 * NullSafeBigDecimalMethod.divide. Rate lookups run with the entity manager's flush mode set to
 * COMMIT, and AUTO is restored on success or when an error is built.
 */
package cz.talberia.colmanejb.util;

import com.google.common.base.Splitter;

import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.exception.CSIllegalArgumentException;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.rateapi.ejb.RateManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.FlushModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateHelper {
    private final String baseCurrency;
    private RateManager rateManager;
    private CSBatchManager batchManager;
    private CrudManager crudManager;
    private SystemPropertyManager systemPropertyManager;
    /**
     * Rate type used by the overloads that take none; read from application property
     * middle_rate_code, with the second argument as the fallback value.
     */
    private String MIDDLE_RATE_CODE = ApplicationProperties.getProperty("middle_rate_code", "cs_bank");
    private static RateHelper instance = null;

    private static final String ROUNDING_SECTION = "rounding";

    /**
     * Currency code mapped to number of decimals; getScale uses 2 for any currency not in this
     * map.
     */
    private Map<String, Integer> currenciesWithCustomScale = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(RateHelper.class);

    /**
     * Entries are split on commas without trimming, so codes in either property must not carry
     * spaces around them.
     */
    private void initCurrenciesWithCustomScale() {
        String currenciesWithZeroDigitScaleAsString = systemPropertyManager.getPropertyValueAsString("wdprate", ROUNDING_SECTION, "currenciesWithZeroDigitScale");
        Iterable<String> currenciesWithZeroDigitScale = Splitter.on(",").split(currenciesWithZeroDigitScaleAsString);

        String currenciesWithThreeDigitScaleAsString = systemPropertyManager.getPropertyValueAsString("wdprate", ROUNDING_SECTION, "currenciesWithThreeDigitScale");
        Iterable<String> currenciesWithThreeDigitScale = Splitter.on(",").split(currenciesWithThreeDigitScaleAsString);

        for (String currency: currenciesWithZeroDigitScale) {
            currenciesWithCustomScale.put(currency, 0);
        }

        // The three-digit list is applied after the zero-digit list, so a currency named in both
        // ends up with scale 3.
        for (String currency: currenciesWithThreeDigitScale) {
            currenciesWithCustomScale.put(currency, 3);
        }

    }


    /**
     * systemPropertyManager must be assigned before initCurrenciesWithCustomScale runs, since that
     * method reads from it.
     */
    protected RateHelper() {
        systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        rateManager = EJBHelper.getInstance().getEjb(RateManager.class);
        batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);
        crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        initCurrenciesWithCustomScale();
        baseCurrency = systemPropertyManager.getPropertyValueAsString("cscollateral", "rate", "baseCurrency");
    }

    /**
     * Synchronized so concurrent first calls build only one instance; EJB lookups and property
     * reads happen once, in the constructor.
     */
    public static synchronized RateHelper getInstance() {
        if (instance == null) {
            instance = new RateHelper();
        }
        return instance;
    }

    public BigDecimal exchange(BigDecimal baseVale, String currency) {
        return exchange(baseVale, currency, MIDDLE_RATE_CODE);
    }

    public BigDecimal exchange(BigDecimal baseVale, String currency, int scale) {
        return exchange(baseVale, currency, MIDDLE_RATE_CODE, scale);
    }

    public BigDecimal exchange(BigDecimal baseValue, String currency, String type) {
        // Without an explicit scale, the rate combination uses 6 decimals.
        return exchange(baseValue, currency, type, 6);
    }

    public BigDecimal exchange(BigDecimal baseValue, String currency, String type, int scale) {
        // A null amount stays null, and an amount already in the base currency needs no rate.
        if (baseValue == null || StringUtils.isEqual(currency, baseCurrency)) {
            return baseValue;
        }

        // COMMIT keeps the entity manager from flushing pending changes before the rate query;
        // AUTO is restored below on success or inside createException on failure.
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
        BigDecimal value = rateManager.getRateValueByParam(batchManager.getSystemDate(), type, currency);
        if (value != null) {
            crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
            return NullSafeBigDecimalMethod.multiple(baseValue, value, scale);
        } else {
            // A missing rate is reported as an error rather than returned as null.
            throw createException(type, currency);
        }
    }


    /**
     * Two steps: fromCCY into the base currency, then base into toCCY. With rates of 25 for
     * fromCCY and 20 for toCCY, an amount of 100 becomes 2500 in the base and 125 in toCCY,
     * provided multiple and divide yield product and quotient.
     */
    public BigDecimal exchange(BigDecimal baseValue, String fromCCY, String toCCY, String type, int scale) {
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
        // When fromCCY is not the base currency, this call resets flush mode to AUTO on success,
        // so the toCCY lookup below runs under AUTO; otherwise the COMMIT set just above is still
        // in force.
        BigDecimal baseCurrencyValue = exchange(baseValue, fromCCY, type, scale);

        // A null amount or a base-currency target needs no second rate.
        if (baseCurrencyValue == null || toCCY.equals(baseCurrency)) {
            crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
            return baseCurrencyValue;
        }

        BigDecimal value = rateManager.getRateValueByParam(batchManager.getSystemDate(), type, toCCY);
        // A zero rate is rejected like a missing one because it would be the divisor.
        if (value != null && BigDecimal.ZERO.compareTo(value) != 0) {
            crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
            return NullSafeBigDecimalMethod.divide(baseCurrencyValue, value);
        } else {
            throw createException(type, toCCY);
        }

    }

    /**
     * Builds but does not throw the exception, so callers write throw createException(...); it
     * resets flush mode to AUTO because each caller leaves right after.
     */
    private RuntimeException createException(String type, String ccy) {
        logger.error("Base currency calculation error: type {}, sysdate {}, currency {}", type, batchManager.getSystemDate(), ccy);
        crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
        // A CSMethodExecutionContext with isEodMode set gets a CSIllegalArgumentException with
        // code EMSG16; any other or absent context gets a ValidationException carrying a message
        // key.
        if (ctx instanceof CSMethodExecutionContext && ((CSMethodExecutionContext) ctx).isEodMode()) {
            return new CSIllegalArgumentException("EMSG16", "Base currency calculation error");
        } else {
            return new ValidationException(null, null, "cscollateral/baseCurrencyCalculationError", new Object[0]);
        }
    }


    public BigDecimal exchange(String fromCCY, String toCCY, BigDecimal baseValue) {
        // Converts at MIDDLE_RATE_CODE with 6 decimals, then rounds to the target's scale; for
        // example 113.636364 becomes 113.64 at the default scale of 2.
        return round(toCCY, exchange(baseValue, fromCCY, toCCY, MIDDLE_RATE_CODE, 6));
    }

    public BigDecimal round(String toCCY, BigDecimal baseValue) {
        // HALF_UP rounding: 2.345 becomes 2.35 at scale 2 and 2 at scale 0.
        return baseValue != null ? baseValue.setScale(getScale(toCCY), RoundingMode.HALF_UP) : null;
    }

    public int getScale(String currency) {
        int scale = 2;

        if (currenciesWithCustomScale.containsKey(currency)) {
            scale = currenciesWithCustomScale.get(currency);
        }

        return scale;
    }

    /**
     * Returns the map held in the field itself, so changes made through it alter what getScale
     * reports.
     */
    public Map<String, Integer> getCurrenciesWithCustomScale() {
        return currenciesWithCustomScale;
    }

    public String getBaseCurrency() {
        return this.baseCurrency;
    }
}
