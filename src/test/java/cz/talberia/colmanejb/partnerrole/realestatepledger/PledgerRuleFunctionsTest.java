/*
 * Exercises the pledger rule functions in two ways. For single shares and sums, a rule is saved
 * whose expression calls pledgerRuleFunctionHolder on the fact and is then fired through the rule
 * executor; PledgerRuleFunctions is called directly for identification. Covered are normalizing
 * and range-checking one pledge share, the remaining share and the sum check across all pledgers
 * of one asset item, and identifying the unidentified pledgers of a cadastre share inside one
 * transaction. The system context is put on the thread before each test and removed after it.
 */
package cz.talberia.colmanejb.partnerrole.realestatepledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.WebdpRule;

public class PledgerRuleFunctionsTest {

    /** Saving asset items writes their history, which reads the caller's context as the request thread carries it. */
    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Stores a rule in module cscollateral, with id "cscollateral/" plus the name and the name as
     * reference name. It then fires the rule by that name with the fact and a null firing context,
     * returning whatever the expression yields. Every call in this class passes a different name,
     * so each firing has its own stored rule.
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

    /**
     * Saves a pledger with the given share string on the given item. The item is placed by field
     * name through ContainerTestSupport.with.
     */
    private static RealEstatePledger pledger(LotREAI item, String share) throws Exception {
        RealEstatePledger pledger = new RealEstatePledger();
        pledger.setPledgeShare(share);
        ContainerTestSupport.with(pledger, "realEstateAssetItem", item);
        return ContainerTestSupport.crud().save(pledger, ContainerTestSupport.systemContext());
    }

    @Test
    public void pledgeShareIsNormalizedWhenInRangeAndRejectedOtherwise() throws Exception {
        RealEstatePledger pledger = new RealEstatePledger();
        // Spaces around the numbers and the slash are accepted.
        pledger.setPledgeShare(" 1 / 2 ");
        assertEquals(true, fire("pledgeShareHalf", "pledgerRuleFunctionHolder.validatePledgeShare(fact)", pledger));
        // On success the validation writes the normalized form back into the fact: " 1 / 2 "
        // becomes "1/2".
        assertEquals("1/2", pledger.getPledgeShare());
        pledger.setPledgeShare("3/2");
        // 3/2 is more than one whole, so it is refused.
        assertEquals(false, fire("pledgeShareOver", "pledgerRuleFunctionHolder.validatePledgeShare(fact)", pledger));
        // A refused share is left exactly as given.
        assertEquals("3/2", pledger.getPledgeShare());
    }

    @Test
    public void sharesOfAllPledgersOfAnItemMayNotExceedTheWhole() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        LotREAI item = crud.save(new LotREAI(), ContainerTestSupport.systemContext());
        pledger(item, "1/2");
        pledger(item, "1/3");
        RealEstatePledger own = pledger(item, "1/12");

        // The others hold 1/2 + 1/3 = 5/6, so 1/6 remains. The pledger's own 1/12 is not counted
        // against itself.
        assertEquals("1/6", fire("pledgeShareRemaining", "pledgerRuleFunctionHolder.getPledgeShareRemaining(fact)", own));
        own.setPledgeShare("1/4");
        // 5/6 + 1/4 = 13/12, which is more than one, so the sum is refused.
        assertEquals(false, fire("pledgeShareSumOver", "pledgerRuleFunctionHolder.validatePledgeShareSum(fact)", own));
        own.setPledgeShare("1/6");
        // 5/6 + 1/6 is exactly 1, which is accepted, so the whole itself is in range.
        assertEquals(true, fire("pledgeShareSumWhole", "pledgerRuleFunctionHolder.validatePledgeShareSum(fact)", own));
        // a share that does not parse fails the sum, and the others' shares still leave their rest
        own.setPledgeShare("1:6");
        assertEquals(false, fire("pledgeShareSumUnparsed", "pledgerRuleFunctionHolder.validatePledgeShareSum(fact)", own));
        // Still 1 - 1/2 - 1/3 = 1/6, taken from the other two pledgers only.
        assertEquals("1/6", fire("pledgeShareRemainingUnparsed", "pledgerRuleFunctionHolder.getPledgeShareRemaining(fact)", own));
    }

    @Test
    public void pledgersOfOneShareAreIdentifiedAndTakenOffTheShare() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        RealEstateShare share = new RealEstateShare();
        // Owner type PE with a person owner that carries a personal id. These are the owner data
        // the pledgers on this share are identified from.
        share.setOwnerType("PE");
        share.setShareOwner1(ContainerTestSupport.with(new CadastreREShareOwnerPerson(), "personalId", "7501011234"));
        share = crud.save(share, ContainerTestSupport.systemContext());
        LotREAI item = crud.save(new LotREAI(), ContainerTestSupport.systemContext());
        Long[] ids = new Long[2];
        // Two pledgers on the same share and item, both UNIDENTIFIED.
        for (int i = 0; i < ids.length; i++) {
            RealEstatePledger pledger = new RealEstatePledger();
            pledger.setState("UNIDENTIFIED");
            pledger.setCadastreREShare(share);
            ContainerTestSupport.with(pledger, "realEstateAssetItem", item);
            ids[i] = crud.save(pledger, ContainerTestSupport.systemContext()).getId();
        }

        // The container's transaction manager is used directly, so both identifications run in one
        // transaction and their changes are committed together before the checks.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            for (Long id : ids) {
                // Each pledger is found inside the transaction, so the changes made to it are
                // written at commit.
                assertTrue(PledgerRuleFunctions.identifyPledgerWithoutShare(crud.find(RealEstatePledger.class, id)));
            }
            tx.commit();
        } finally {
            // After a successful commit the status is no transaction and nothing more happens. If
            // commit or an assertion failed, the transaction is still open and is rolled back.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        for (Long id : ids) {
            RealEstatePledger identified = crud.find(RealEstatePledger.class, id);
            assertEquals("IDENTIFIED", identified.getState());
            assertNotNull(identified.getPartner());
            // Each identified pledger is taken off the share it was identified from.
            assertNull(identified.getCadastreREShare());
        }
        // The share read again lists no pledgers once both have been taken off.
        assertTrue(crud.find(RealEstateShare.class, share.getId()).getRealEstatePledgers().isEmpty());
    }
}
