/*
 * Runs the modeling rule functions through the rule engine. Each check stores a rule whose
 * expression calls one modeling function, fires it by its reference name against a fact and
 * compares the result. One test covers the choice between the entity view and the table view. The
 * other covers whether a collateral asset may be deleted, given its own state and that of a linked
 * collateral.
 */
package cz.talberia.colmanejb.modeling.modify;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.WebdpRule;

public class ModelingRuleFunctionsTest {

    /**
     * Saves a rule in module cscollateral with id "cscollateral/" plus name and with the reference
     * name set to name. It then fires that rule by name through RuleExecutorBean, passing null as
     * the third argument. Every call in this class passes a distinct name, so each expression gets
     * its own rule id.
     */
    private static Object fire(String name, String expression, Object fact) throws Exception {
        WebdpRule rule = new WebdpRule();
        rule.setId("cscollateral/" + name);
        rule.setModuleName("cscollateral");
        rule.setReferenceName(name);
        rule.setExpression(expression);
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class).fireRule(name, fact, null);
    }

    @Test
    public void smallModelShowsTheEntityViewAndOverTheLimitsTheTableView() throws Exception {
        ModelingEntity model = ContainerTestSupport.crud().save(new ModelingEntity(), ContainerTestSupport.systemContext());
        assertEquals("ModelingEntityData", fire("mrfView", "modeling.viewDecision(fact)", model));
        // With the counts passed as literals, no fact is needed. 15, 10, 15 still gives the entity
        // view, while 15, 11, 15 and 0, 16, 0 give the table view, so raising the second count
        // from 10 to 11 alone switches the result.
        assertEquals("ModelingEntityData", fire("mrfView40", "modeling.viewDecision(15L, 10L, 15L)", null));
        assertEquals("tableBasedView", fire("mrfView41", "modeling.viewDecision(15L, 11L, 15L)", null));
        assertEquals("tableBasedView", fire("mrfView16", "modeling.viewDecision(0L, 16L, 0L)", null));
    }

    @Test
    public void onlyAModeledAssetWithoutActivatedCollateralsIsDeletable() throws Exception {
        String rule = "modeling.isAssetDeletable(fact)";
        assertEquals(true, fire("mrfDeletable", rule, asset("modeled", "modeled")));
        assertEquals(false, fire("mrfActivatedCollateral", rule, asset("modeled", "activated")));
        assertEquals(false, fire("mrfActiveAsset", rule, asset("active", null)));
    }

    /**
     * Saves an asset in the given state. When collateralState is not null, it also saves a
     * collateral in that state linked to the asset. Checked exceptions are rethrown wrapped in
     * IllegalStateException.
     */
    private static CollateralAsset asset(String state, String collateralState) {
        try {
            CrudManager crud = ContainerTestSupport.crud();
            CollateralAsset asset = new CollateralAsset();
            asset.setState(state);
            asset = crud.save(asset, ContainerTestSupport.systemContext());
            if (collateralState != null) {
                Collateral collateral = new Collateral();
                collateral.setCollateralAsset(asset);
                collateral.setState(collateralState);
                crud.save(collateral, ContainerTestSupport.systemContext());
            }
            return asset;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
