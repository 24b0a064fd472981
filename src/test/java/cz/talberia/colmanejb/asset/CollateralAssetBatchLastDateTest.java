/*
 * Stores evaluations of several types and states on one non-floating financial guarantee asset and
 * checks the finish date calculateDateOfLastEvaluation writes onto it. A second call, made after
 * an issuer-change evaluation is added, shows that this evaluation wins over later ones.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralAssetBatchLastDateTest {

    /**
     * Shared by the helper and the assertions. SimpleDateFormat keeps mutable state, so it suits
     * only single-threaded use like this.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    private static void evaluation(CollateralAsset asset, String type, String state, String finished, Boolean issuerChange) throws Exception {
        Evaluation evaluation = new Evaluation();
        evaluation.setEvaluationType(type);
        evaluation.setState(state);
        evaluation.setEvaluationFinishedDate(DAY.parse(finished));
        // Null leaves the issuer-change flag unset on the first five rows.
        evaluation.setIssuerChangeRelated(issuerChange);
        evaluation.setCollateralAsset(asset);
        ContainerTestSupport.crud().save(evaluation, ContainerTestSupport.systemContext());
    }

    @Test
    public void lastEvaluationDateSkipsH_W1_MonitoringAndInactiveTypesAndPrefersAnIssuerChange() throws Exception {
        CollateralAssetBatchLastDate bean = ContainerTestSupport.lookup("CollateralAssetBatchLastDate", CollateralAssetBatchLastDate.class);
        CollateralAsset asset = new FinancialGuaranteeAsset();
        asset.setFloatingAsset(false);
        asset = ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
        evaluation(asset, "R1", "Active", "2024-05-01", null);
        evaluation(asset, "R4", "Active", "2024-07-01", null);
        evaluation(asset, "M1", "Active", "2024-09-01", null);
        evaluation(asset, "H", "Active", "2025-01-01", null);
        evaluation(asset, "R1", "Inactive", "2025-02-01", null);

        bean.calculateDateOfLastEvaluation(asset);
        // The H, M1 and inactive R1 rows are later but skipped, so the R4 row, the latest one
        // left, gives the date.
        assertEquals("2024-07-01", DAY.format(asset.getDateOfLastEvaluation()));

        evaluation(asset, "R1", "Active", "2023-01-01", true);
        bean.calculateDateOfLastEvaluation(asset);
        // The issuer-change row is older than every other row, yet it sets the date.
        assertEquals("2023-01-01", DAY.format(asset.getDateOfLastEvaluation()));
    }
}
