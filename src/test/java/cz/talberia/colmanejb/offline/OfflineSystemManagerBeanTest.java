/*
 * Reads the offline manager bean, expects it online at first, then calls setSystemOnline(true) and
 * expects isSystemOffline to report true. The finally calls setSystemOnline(false) so the flag is
 * restored even when the assertion fails, and the last check sees the restored value.
 */
package cz.talberia.colmanejb.offline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colmanapi.offline.OfflineSystemManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class OfflineSystemManagerBeanTest {

    @Test
    public void offlineFlagIsStoredAndReadBack() throws Exception {
        OfflineSystemManager bean = ContainerTestSupport.lookup("OfflineSystemManagerBean", OfflineSystemManager.class);
        assertTrue(bean.isSystemOnline());
        try {
            bean.setSystemOnline(true);
            assertTrue(bean.isSystemOffline());
        } finally {
            bean.setSystemOnline(false);
        }
        assertFalse(bean.isSystemOffline());
    }
}
