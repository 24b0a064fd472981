/*
 * Follows one RevStage through RevStageManager. Created in its own transaction, the stage is what
 * getInProgress returns for its asset until finishInNewTransaction marks it FINISHED with a finish
 * time. After that, no stage is in progress for the asset. get still finds the stage by asset,
 * evaluation, state and trnUid, while trnUid 78 instead of 77 finds nothing.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.valuation.realestatevaluation.RevStage;
import cz.talberia.colmanapi.valuation.realestatevaluation.RevStageManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RevStageManagerBeanTest {

    @Test
    public void stageIsInProgressUntilFinished() throws Exception {
        RevStageManager bean = ContainerTestSupport.lookup("RevStageManagerBean", RevStageManager.class);
        RevStage stage = bean.createRevStageInNewTransaction("T1-FU-1", 5L, "DONE", 77L, "req-1", ContainerTestSupport.systemContext());
        assertEquals(stage.getId(), bean.getInProgress("T1-FU-1").getId());

        bean.finishInNewTransaction(bean.getInProgress("T1-FU-1"), ContainerTestSupport.systemContext());

        assertNull(bean.getInProgress("T1-FU-1"));
        RevStage finished = bean.get("T1-FU-1", 5L, "DONE", 77L);
        assertEquals("FINISHED", finished.getStatus());
        assertNotNull(finished.getFinished());
        assertNull(bean.get("T1-FU-1", 5L, "DONE", 78L));
    }
}
