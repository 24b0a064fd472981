package cz.talberia.colmanejb.history;

import java.io.Serializable;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.envers.boot.internal.EnversService;
import org.hibernate.envers.configuration.internal.AuditEntitiesConfiguration;
import org.hibernate.envers.internal.synchronization.SessionCacheCleaner;
import org.hibernate.envers.strategy.DefaultAuditStrategy;
import org.jboss.logging.Logger;

/**
 * Custom audit strategy. If an audit record with the same original id is already in the session,
 * the new audit data map is merged into it instead of saving a second record.
 *
 */
public class CSAuditStrategy extends DefaultAuditStrategy {
    private static final Logger log = Logger.getLogger(CSAuditStrategy.class);

    /*
     * Used to remove entities added for auditing after they are used.
     */
    private final SessionCacheCleaner sessionCacheCleaner = new SessionCacheCleaner();


    /**
     * data must be a Map holding an "originalId" entry, or the cast fails. At most one audit
     * record per original id is kept in the session.
     */
    @Override
    public void perform(Session session, String entityName, EnversService auditCfg, Serializable id, Object data, Object revision) {
        final AuditEntitiesConfiguration audEntitiesCfg = auditCfg.getAuditEntitiesConfiguration();
        final String auditedEntityName = audEntitiesCfg.getAuditEntityName(entityName);
        Object old = session.get(auditedEntityName, (Serializable) ((Map)data).get("originalId"));

        if (old == null) {
            session.save(auditedEntityName, data);
        } else if (old instanceof Map && data instanceof Map) {
            ((Map) old).putAll((Map) data);
            session.save(auditedEntityName, old);
            data = old;
        } else {
            // Nothing is saved in this branch; the mismatch is only logged.
            log.error("Cannot save history because entity already exists in session, and object classes are not map. (" + old.getClass().getSimpleName() + ", " + data.getClass().getSimpleName() + ")");
        }

        // This is reached from every branch, including the logged one.
        sessionCacheCleaner.scheduleAuditDataRemoval(session, data);
    }
}
