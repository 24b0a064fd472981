/*
 * Runs the client merge task on two staged rows whose master and slave client ids match no
 * partner, one staged with the insert flag and one with the update flag. Neither call may throw.
 * Afterwards the insert row keeps null processing flags, while the update row is flagged
 * PROCESSED.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.partner.ClientMergeSplitStage;
import cz.talberia.colmanapi.batch.PartnerBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class PartnerBatchManagerBeanTest {

    /**
     * Saves a stage row; in each call below exactly one of insertFlag and updateFlag is "Y" and
     * the other null.
     */
    private static ClientMergeSplitStage stage(String master, String slave, String insertFlag, String updateFlag) throws Exception {
        ClientMergeSplitStage stage = new ClientMergeSplitStage();
        stage.setUniqueClientIdMaster(master);
        stage.setUniqueClientIdSlave(slave);
        stage.setInsertFlag(insertFlag);
        stage.setUpdateFlag(updateFlag);
        return ContainerTestSupport.crud().save(stage, ContainerTestSupport.systemContext());
    }

    @Test
    public void mergeAndSplitOfClientsUnknownHereEndWithoutAnError() throws Exception {
        PartnerBatchManager bean = ContainerTestSupport.lookup("PartnerBatchManagerBean", PartnerBatchManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        ClientMergeSplitStage merge = stage("T54-UNKNOWN-M1", "T54-UNKNOWN-S1", "Y", null);
        ClientMergeSplitStage split = stage("T54-UNKNOWN-M2", "T54-UNKNOWN-S2", null, "Y");

        bean.doClientMergeTask(merge, true);
        bean.doClientMergeTask(split, true);

        // The flags are expected to be null here, not an empty string.
        assertNull(crud.find(ClientMergeSplitStage.class, merge.getId()).getProcessingFlags());
        assertTrue(crud.find(ClientMergeSplitStage.class, split.getId()).getProcessingFlags().contains("PROCESSED"));
    }
}
