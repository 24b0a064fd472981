/*
 * Tests processFactoringReceivablesPrice. The method takes a persisted price stage row by id and
 * either writes its value and valuation date to the asset with the same asset id or refuses the
 * row with a CSMultipleValidationException. receivables creates an asset with a collateral in a
 * given state. price saves a stage row with fixed values for 30 June 2025. refusal gets the
 * validation exception out of the RuntimeException that the call throws.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.valuation.FactoringReceivablesPriceStage;
import cz.talberia.colmanapi.batch.FactoringPricingImportManager;
import cz.talberia.colmanapi.exception.CSMultipleValidationException;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class FactoringPricingImportManagerBeanTest {

    private static FactoringPricingImportManager bean;
    private static CrudManager crud;
    /**
     * Local midnight of 30 June 2025, compared for equality with the asset's date of last
     * evaluation after the import.
     */
    private static final Date VALUATION_DAY = new LocalDate(2025, 6, 30).toDate();

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("FactoringPricingImportManagerBean", FactoringPricingImportManager.class);
        crud = ContainerTestSupport.crud();
    }

    /**
     * Saves in the system context and returns the persisted instance, so callers go on with the
     * saved entity and its id.
     */
    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    private static CollateralAsset receivables(String assetId, String collateralState) {
        CollateralAsset asset = new CollateralAsset();
        asset.setAssetId(assetId);
        asset = save(asset);
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(asset);
        collateral.setState(collateralState);
        save(collateral);
        return asset;
    }

    private static FactoringReceivablesPriceStage price(String assetId, String accountId) {
        FactoringReceivablesPriceStage stage = new FactoringReceivablesPriceStage();
        stage.setAssetId(assetId);
        stage.setAccountID(accountId);
        stage.setRegistrationNumber("45244782");
        stage.setAgreementNumber("FCS-1");
        stage.setValuationDate(VALUATION_DAY);
        stage.setBaseValue(new BigDecimal("1250000.00"));
        stage.setCurrency("CZK");
        return save(stage);
    }

    /**
     * If the call returns normally, the price was accepted, and an AssertionError fails the test.
     */
    private static CSMultipleValidationException refusal(FactoringReceivablesPriceStage stage) {
        try {
            bean.processFactoringReceivablesPrice(stage.getId());
        } catch (RuntimeException e) {
            return ContainerTestSupport.causeOf(e, CSMultipleValidationException.class);
        }
        throw new AssertionError("the price was taken");
    }

    @Test
    public void importedPriceBecomesTheAssetsNewValuation() throws Exception {
        CollateralAsset asset = receivables("T3-FCS-1", "Active");

        FactoringReceivablesPriceStage stage = bean.processFactoringReceivablesPrice(price("T3-FCS-1", "ACC-1").getId());

        CollateralAsset stored = crud.find(CollateralAsset.class, asset.getId());
        // compareTo ignores scale, so 1250000.00 from the stage equals 1250000, whereas equals
        // would compare the scales 2 and 0 and fail.
        assertEquals(0, new BigDecimal("1250000").compareTo(stored.getBaseValue()));
        assertEquals(VALUATION_DAY, stored.getDateOfLastEvaluation());
        // The asset's actual valuation gets the same base value, not only the asset's own field.
        java.util.List<BigDecimal> valuation = crud.runJPQLQuery("SELECT a.actualValuation.baseValue FROM CollateralAsset a WHERE a.id = ?", asset.getId());
        assertEquals(0, new BigDecimal("1250000").compareTo(valuation.get(0)));
        // The processed stage row is flagged PROCESSED.
        assertTrue(crud.find(FactoringReceivablesPriceStage.class, stage.getId()).getProcessingFlags().contains("PROCESSED"));
    }

    @Test
    public void incompletePriceAndPriceOfATerminatedCollateralAreRefused() throws Exception {
        receivables("T3-FCS-2", "Terminated");

        // Both rows refer to the terminated collateral's asset. The one without an account id
        // yields exactly one message, EMSG59, and the complete row is refused with EMSG64.
        CSMultipleValidationException missing = refusal(price("T3-FCS-2", null));
        CSMultipleValidationException terminated = refusal(price("T3-FCS-2", "ACC-2"));

        assertEquals(1, missing.getValidationMessages().size());
        assertEquals("EMSG59", missing.getValidationMessages().get(0).getErrorCode());
        assertEquals("EMSG64", terminated.getValidationMessages().get(0).getErrorCode());
    }
}
