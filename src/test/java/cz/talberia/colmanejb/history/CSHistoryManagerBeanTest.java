package cz.talberia.colmanejb.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import cz.talberia.colmanapi.history.CSHistoryManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CSHistoryManagerBeanTest {

    @Test
    public void currentRevisionIsStampedNowAndFoundByItsDate() throws Exception {
        CSHistoryManager bean = ContainerTestSupport.lookup("CSHistoryManagerBean", CSHistoryManager.class);
        long before = System.currentTimeMillis();

        Date revisionDate = bean.getCurrentRevisionDate();

        assertTrue(revisionDate.getTime() >= before && revisionDate.getTime() <= System.currentTimeMillis());
        Long revision = bean.getRevisionNumberByDate(new Date());
        assertEquals(revision, bean.getRevisionNumberByDate(new Date(System.currentTimeMillis() + 60000)));
    }
}
