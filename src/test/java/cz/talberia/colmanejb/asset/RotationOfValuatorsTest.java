/*
 * Builds assets whose valuations were all made by one expert on successive dates, refreshes each
 * through the asset batch bean's refreshAssetWithSave in its own JTA transaction, and reads back
 * the next-rotation and breach-of-rotation flags it stores. Two R4 valuations in a row set only
 * next rotation, three set both, and three of the M1 type set neither. Each asset gets its own
 * expert id so the valuations of one case never count towards another.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.ExpertOpinion;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The rotation of valuators, found when an asset is refreshed: the seeded rotation types apart from the monitoring ones. */
public class RotationOfValuatorsTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Parses the fixed days into dates; shared by every call of valuedBy.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /** An asset whose manual valuations may be R4, valued by the expert on each of the days in the type. */
    private static CollateralAsset valuedBy(String expertId, String type, String... days) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // Each asset gets its own fresh settings allowing R4 manual valuations, so no seeded
        // settings take part.
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setAllowedTypeOfManualValuation("R4");
        CollateralAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        // The asset is saved before its valuations so each can point at the stored row.
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // One active valuation per day, each with its own saved ExpertOpinion row carrying the
        // same expert id; all are 1000000 CZK, so only type, date and expert vary.
        for (String day : days) {
            ExpertOpinion expert = new ExpertOpinion();
            expert.setExpertId(expertId);
            Evaluation valuation = new Evaluation();
            valuation.setEvaluationType(type);
            valuation.setState("Active");
            valuation.setEvaluationFinishedDate(DAY.parse(day));
            valuation.setBaseValue(new BigDecimal("1000000"));
            valuation.setEvaluationCurrency("CZK");
            valuation.setExpertOpinion(crud.save(expert, ContainerTestSupport.systemContext()));
            valuation.setCollateralAsset(asset);
            crud.save(valuation, ContainerTestSupport.systemContext());
        }
        return asset;
    }

    /** The asset refreshed in the transaction of its caller, as the asset's business methods refresh it. */
    private static CollateralAsset refreshed(CollateralAsset asset) throws Exception {
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            // Loads the asset inside the transaction and refreshes it with save; the commit stores
            // the flags.
            ContainerTestSupport.lookup("CollateralAssetBatchManagerBean", CollateralAssetBatchManager.class)
                    .refreshAssetWithSave(ContainerTestSupport.crud().find(CollateralAsset.class, asset.getId()));
            tx.commit();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
        // Re-read after the transaction ends so the returned asset holds what was stored.
        return ContainerTestSupport.crud().find(CollateralAsset.class, asset.getId());
    }

    @Test
    public void twoR4ValuationsOfOneExpertInARowCallForTheNextRotationAndThreeBreachIt() throws Exception {
        CollateralAsset two = refreshed(valuedBy("T39-EXPERT-2", "R4", "2023-03-01", "2024-03-01"));
        CollateralAsset three = refreshed(valuedBy("T39-EXPERT-3", "R4", "2022-03-01", "2023-03-01", "2024-03-01"));
        CollateralAsset monitored = refreshed(valuedBy("T39-EXPERT-M", "M1", "2022-03-01", "2023-03-01", "2024-03-01"));

        // Both flags are joined into one string so a failure shows the pair: "true false" for two
        // R4 valuations means next rotation is set and breach is not.
        assertEquals("true false", two.getNextRotation() + " " + two.getBreachOfRotation());
        assertEquals("true true", three.getNextRotation() + " " + three.getBreachOfRotation());
        assertEquals("false false", monitored.getNextRotation() + " " + monitored.getBreachOfRotation());
    }
}
