/*
 * Checks how FrequencyCalculationManager sets an asset's next revaluation date and frequency, and
 * which frequency codes it offers. A shared helper saves a functional unit with a yearly user-set
 * period and one evaluation, so each test starts from a persisted asset linked to saved subtype
 * settings. The first test computes dates for two such units and then expects an asset with null
 * settings to be refused. The second compares the offered code lists with and without the
 * on-request argument.
 */
package cz.talberia.colmanejb.frequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.CodeElement;

/** The next revaluation date of an asset, as the frequency calculation sets it, against the holiday calendar the module ships. */
public class RevaluationDateTest {

    /**
     * Parses and formats whole days in the JVM default time zone, so each assertion compares
     * calendar days as "yyyy-MM-dd" strings and ignores time of day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Builds and saves a non-floating unit with the given last evaluation day, the given settings
     * (null is passed through) and user-set period "R". It then saves an evaluation of type "R1"
     * pointing at the unit and returns the saved unit, not the evaluation.
     */
    private static CollateralAsset yearlyRevaluedUnit(String lastEvaluation, CollateralSubtypeSettings settings) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setFloatingAsset(false);
        unit.setCollateralTypeSettings(settings);
        unit.setDateOfLastEvaluation(DAY.parse(lastEvaluation));
        unit.setUserSetRevPeriod("R");
        // From here on the instance that save returns is used, both as the evaluation's asset and
        // as the result.
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        Evaluation evaluation = new Evaluation();
        evaluation.setEvaluationType("R1");
        evaluation.setCollateralAsset(unit);
        ContainerTestSupport.crud().save(evaluation, ContainerTestSupport.systemContext());
        return unit;
    }

    @Test
    public void aRevaluationDueOnANonWorkingDayMovesBackToTheLastWorkingDayBeforeIt() throws Exception {
        FrequencyCalculationManager bean = ContainerTestSupport.lookup("FrequencyCalculationManagerBean", FrequencyCalculationManager.class);
        bean.loadCaches();
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setMonitoringRequired(false);
        settings = ContainerTestSupport.crud().save(settings, ContainerTestSupport.systemContext());
        // a year on: Saturday 17 April 2027, and Easter Monday 29 March 2027 after a weekend and Good Friday
        CollateralAsset dueOnSaturday = yearlyRevaluedUnit("2026-04-17", settings);
        // Trace for this unit: a year after its last evaluation falls on Easter Monday, and the
        // calculation steps back over Sunday, Saturday and Good Friday to the Thursday asserted
        // below.
        CollateralAsset dueAfterEaster = yearlyRevaluedUnit("2026-03-29", settings);

        bean.setEvaluationAndMonitoringFrequencyAndNextDate(dueOnSaturday, false);
        bean.setEvaluationAndMonitoringFrequencyAndNextDate(dueAfterEaster, false);

        assertEquals("2027-04-16", DAY.format(dueOnSaturday.getDateOfExpectedRevaluation()));
        // The frequency set on the asset is the user-set period "R" that the helper gave it.
        assertEquals("R", dueOnSaturday.getRevaluationFrequency());
        assertEquals("2027-03-25", DAY.format(dueAfterEaster.getDateOfExpectedRevaluation()));

        CollateralAsset withoutSettings = yearlyRevaluedUnit("2026-04-17", null);
        try {
            bean.setEvaluationAndMonitoringFrequencyAndNextDate(withoutSettings, false);
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it when no exception is thrown.
            fail("an asset without subtype settings got a revaluation date");
        } catch (Exception e) {
            // The IllegalArgumentException is looked for among the caught exception's causes
            // through causeOf, and only the start of its message is checked.
            assertTrue(ContainerTestSupport.causeOf(e, IllegalArgumentException.class).getMessage().startsWith("collateralTypeSettings of CollateralAsset doesn't exist"));
        }
    }

    @Test
    public void theFrequenciesOfferedAreCodesOfTheFrequencyCodeListWithOnRequestOnlyWhenAskedFor() throws Exception {
        FrequencyCalculationManager bean = ContainerTestSupport.lookup("FrequencyCalculationManagerBean", FrequencyCalculationManager.class);
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setMonitoringRequired(false);
        CollateralAsset asset = yearlyRevaluedUnit("2026-04-17", ContainerTestSupport.crud().save(settings, ContainerTestSupport.systemContext()));

        // The names are mapped out so that the whole list, order included, can be compared with
        // one assertEquals.
        List<String> offered = bean.getAvailableFrequencyCodeElements(asset, false, false, Collections.emptyList()).stream()
                .map(CodeElement::getReferenceName).collect(Collectors.toList());
        List<String> offeredOnRequest = bean.getAvailableFrequencyCodeElements(asset, false, true, Collections.emptyList()).stream()
                .map(CodeElement::getReferenceName).collect(Collectors.toList());

        assertEquals(Arrays.asList("M", "Q", "H", "R", "D", "T", "3OR6", "X", "3ORNA", "N"), offered);
        // The only difference from the list above is "V", placed before "N" when the third
        // argument is true.
        assertEquals(Arrays.asList("M", "Q", "H", "R", "D", "T", "3OR6", "X", "3ORNA", "V", "N"), offeredOnRequest);
    }
}
