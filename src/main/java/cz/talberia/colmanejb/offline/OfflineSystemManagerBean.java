/*
 * Reads and writes a boolean system property that marks the whole system as offline.
 * isSystemOffline looks the row up directly by its full id through the inherited CRUD manager and
 * reports false when the row is missing or the lookup fails. setSystemOnline writes through the
 * system property manager, addressing the property by application, section and name.
 * isSystemOnline is the negation of the read.
 */
package cz.talberia.colmanejb.offline;

import com.google.common.collect.Maps;

import cz.talberia.colmanapi.offline.OfflineSystemManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.appello.webdp.model.SystemPropertyEntity;

import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class OfflineSystemManagerBean extends CSBatchManagerBean implements OfflineSystemManager {

    private static Logger logger = LoggerFactory.getLogger(OfflineSystemManagerBean.class);

    private static final String OFFLINE_PARAM_SECTION = "offline";
    private static final String OFFLINE_PARAM_NAME = "SystemOffline";

    /**
     * Full id used by the read path, made of the same application, section and name parts that the
     * write path passes separately.
     */
    private static final String OFFLINE_PARAM_KEY = "cscollateral/offline/SystemOffline";

    @EJB
    protected SystemPropertyManager systemPropertyManager;

    @Override
    public boolean isSystemOffline() {
        try {
            Map<String, Object> params = Maps.newHashMap();
            params.put("id", OFFLINE_PARAM_KEY);
            SystemPropertyEntity systemProperty = getCrudManager().runJPQLQueryWithSingleResult("from " + SystemPropertyEntity.class.getSimpleName() + " where id = :id", SystemPropertyEntity.class, params);
            // A missing property row is reported as not offline.
            if(systemProperty == null) {
                return false;
            }
            return SystemPropertyManagerUtil.getSystemPropertyValueAsBoolean(systemProperty);
        } catch (Exception e) {
            logger.error("Error during get system property " + OFFLINE_PARAM_KEY, e);
            return false;
        }
    }

    public boolean isSystemOnline() {
        return !isSystemOffline();
    }

    public void setSystemOnline(boolean offlineFlag) {
        // The value passed in is stored as given: true writes true into the SystemOffline
        // property.
        SystemPropertyEntity systemOfflineProperty = systemPropertyManager.getSystemProperty("cscollateral", OFFLINE_PARAM_SECTION, OFFLINE_PARAM_NAME);
        systemOfflineProperty.setValue(systemPropertyManager.convertBooleanValueToString(offlineFlag));
        // The update runs under the execution context inherited from the batch manager base class.
        systemPropertyManager.updateSystemProperty(systemOfflineProperty, getMethodExecutionContext());
    }
}
