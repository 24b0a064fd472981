/*
 * Saves a rule whose expression calls an assetitemRuleFunctionHolder check on the fact, fires it
 * through the rule executor bean and asserts the Boolean result for unsaved non-existent building
 * units. The cases cover the co-ownership share format and the floor against the unit number.
 */
package cz.talberia.colmanejb.assetitem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.WebdpRule;

public class AssetItemRuleFunctionsTest {

    /**
     * Each call saves a new rule row whose id is "cscollateral/" plus the name, then fires it by
     * that name with no third argument; each case passes a distinct name.
     */
    private static Boolean fire(String name, String expression, Object fact) throws Exception {
        WebdpRule rule = new WebdpRule();
        rule.setId("cscollateral/" + name);
        rule.setModuleName("cscollateral");
        rule.setReferenceName(name);
        rule.setExpression(expression);
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class).fireRule(name, fact, null);
    }

    /**
     * Builds an unsaved item carrying only the three fields the checks are given.
     */
    private static NonExistentBuildingUnitREAI unit(String share, Integer floor, String number) {
        NonExistentBuildingUnitREAI unit = new NonExistentBuildingUnitREAI();
        unit.setCoownershipShare(share);
        unit.setBuildingUnitFloor(floor);
        unit.setBuildingUnitNumber(number);
        return unit;
    }

    @Test
    public void coownershipShareMustBeAFractionAboveZeroUpToOne() throws Exception {
        String rule = "assetitemRuleFunctionHolder.isCoownershipShareValid(fact)";
        assertEquals(true, fire("shareHalf", rule, unit("1/2", null, null)));
        assertEquals(true, fire("shareWhole", rule, unit("1/1", null, null)));
        // A missing share passes, as do 1/2 and 1/1; 3/2, 0 and text fail.
        assertEquals(true, fire("shareNone", rule, unit(null, null, null)));
        assertEquals(false, fire("shareOver", rule, unit("3/2", null, null)));
        assertEquals(false, fire("shareZero", rule, unit("0", null, null)));
        assertEquals(false, fire("shareText", rule, unit("half", null, null)));
    }

    @Test
    public void floorMustNotExceedANumericUnitNumber() throws Exception {
        String rule = "assetitemRuleFunctionHolder.isFloorLessThanUnitNumber(fact)";
        assertEquals(true, fire("floorBelow", rule, unit(null, 3, "12")));
        assertEquals(false, fire("floorAbove", rule, unit(null, 5, "4")));
        // A non-numeric unit number such as A4 passes whatever the floor, while floor 5 over unit
        // 4 fails.
        assertEquals(true, fire("floorTextUnit", rule, unit(null, 5, "A4")));
    }
}
