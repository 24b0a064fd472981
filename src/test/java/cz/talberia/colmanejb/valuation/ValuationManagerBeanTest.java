/*
 * Container tests of ValuationManagerBean: choosing an asset's new actual valuation among several
 * stored ones, and keeping one reduction per asset for the BRAT reason. Each test saves its own
 * financial guarantee asset, and the bean is given that asset or its id, so the outcome rests on
 * the rows the test writes.
 */
package cz.talberia.colmanejb.valuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.Reduction;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class ValuationManagerBeanTest {

    @Test
    public void newActualValuationIsTheLatestFinishedActiveOneThatIsNeitherHNorW1() throws Exception {
        ValuationManager bean = ContainerTestSupport.lookup("ValuationManagerBean", ValuationManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Each row is type, state and finished date. The two rows dated after the second A row are
        // Active but of type H and W1, and the latest row has type A but is Invalid. Each of them
        // is kept out by exactly one rule, so the expected pick is the later of the two Active A
        // rows.
        String[][] rows = {{"A", "Active", "2024-01-01"}, {"A", "Active", "2024-06-01"}, {"H", "Active", "2025-01-01"},
                {"W1", "Active", "2025-02-01"}, {"A", "Invalid", "2025-03-01"}};
        Long expected = null;
        for (String[] row : rows) {
            Evaluation evaluation = new Evaluation();
            evaluation.setEvaluationType(row[0]);
            evaluation.setState(row[1]);
            evaluation.setEvaluationFinishedDate(day.parse(row[2]));
            evaluation.setCollateralAsset(asset);
            evaluation = crud.save(evaluation, ContainerTestSupport.systemContext());
            // The id is taken after save, since only the saved entity has one.
            if ("2024-06-01".equals(row[2])) {
                expected = evaluation.getId();
            }
        }

        // The second argument is passed as null. The result's id must match the remembered row,
        // not any later one.
        assertEquals(expected, bean.findNewActualValuation(asset, null).getId());
    }

    @Test
    public void bratReductionIsCreatedOnceAndUpdatedAndOtherReasonsGiveNone() throws Exception {
        ValuationManager bean = ContainerTestSupport.lookup("ValuationManagerBean", ValuationManager.class);
        CollateralAsset asset = ContainerTestSupport.crud().save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext());

        // The first BRAT call creates a reduction at 0.1.
        Reduction first = bean.createAndSaveReduction(asset, new BigDecimal("0.1"), "BRAT", ContainerTestSupport.systemContext());
        // A second BRAT call on the same asset must return the same entity, now at 0.2.
        Reduction second = bean.createAndSaveReduction(asset, new BigDecimal("0.2"), "BRAT", ContainerTestSupport.systemContext());

        // The ids are equal and exactly one reduction is stored, so the second call updated the
        // first rather than adding one.
        assertEquals(first.getId(), second.getId());
        assertEquals(1, bean.fetchReductions(asset.getId()).size());
        // compareTo is used because the stored percentage may come back with a different scale
        // than 0.2.
        assertEquals(0, new BigDecimal("0.2").compareTo(bean.fetchReductions(asset.getId()).iterator().next().getPercentage()));
        // A reason other than BRAT creates nothing and returns null.
        assertNull(bean.createAndSaveReduction(asset, BigDecimal.ONE, "OTHER", ContainerTestSupport.systemContext()));
    }
}
