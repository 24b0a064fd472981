/*
 * Local EJB contract, extending the webdp CachingManager, for revaluation and monitoring
 * frequencies of a collateral asset. It loads caches, lists available frequencies or their code
 * elements, and picks the maximum frequency. It also computes and sets the next date and offers
 * work-day and holiday lookups. Most asset methods exist in two forms, one also taking the asset's
 * main debtor loan roles.
 */
package cz.talberia.colmanapi.fequency;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.PartnerLoanRole;

import hu.appello.webdp.cache.CachingManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.Pair;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code FrequencyCalculationManagerBean}.
 */
@Local
public interface FrequencyCalculationManager extends CachingManager {

    void loadCaches();

    /**
     * Void, so the frequencies and next date are set on the passed asset. eodMode is a
     * caller-chosen flag shared with the max and next-date methods.
     */
    void setEvaluationAndMonitoringFrequencyAndNextDate(CollateralAsset collateralAsset, boolean eodMode);

    List<FrequencyElement> getAvailableFrequencies(CollateralAsset collateralAsset, boolean monitoring, List<PartnerLoanRole> mainDebtorsOfAsset);

    List<FrequencyElement> getAvailableFrequencies(CollateralAsset collateralAsset, boolean monitoring);

    /**
     * Returns CodeElement entries rather than FrequencyElement, with a needOnRequest flag the
     * FrequencyElement lists lack.
     */
    List<CodeElement> getAvailableFrequencyCodeElements(CollateralAsset collateralAsset, boolean monitoring, boolean needOnRequest, List<PartnerLoanRole> mainDebtorsOfAsset);

    FrequencyElement getMaxRevaluationFrequency(CollateralAsset collateralAsset, boolean eodMode, List<PartnerLoanRole> mainDebtorsOfAsset);

    FrequencyElement getMaxMonitoringFrequency(CollateralAsset collateralAsset, boolean eodMode, List<PartnerLoanRole> mainDebtorsOfAsset);

    FrequencyElement getMaxRevaluationFrequency(CollateralAsset collateralAsset, boolean eodMode);

    FrequencyElement getMaxMonitoringFrequency(CollateralAsset collateralAsset, boolean eodMode);

    Date getNextWorkDay(Date date);

    Date getPrevWorkDay(Date date);

    /**
     * Boxed Boolean return, so callers that unbox it must be ready for null.
     */
    Boolean isHoliday(Date date);

    /**
     * Returns a Pair of the computed date and a string for one given frequency. The monitoring and
     * eodMode flags select the calculation mode.
     */
    Pair<Date, String> getNextDate(CollateralAsset collateralAsset, FrequencyElement frequency, boolean monitoring, boolean eodMode);

    FrequencyContainer getFrequencyContainer();
}
