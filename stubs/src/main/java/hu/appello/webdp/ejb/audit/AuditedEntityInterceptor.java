/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.audit;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

import hu.appello.webdp.model.common.AuditedEntity;

/** Hibernate interceptor that fills the audit columns of {@code AuditedEntity}s when they are written. */
public class AuditedEntityInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof AuditedEntity)) {
            return false;
        }
        Date now = new Date();
        boolean changed = setIfNull(state, propertyNames, "createTime", now);
        changed |= setIfNull(state, propertyNames, "lastTime", now);
        return changed;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        if (!(entity instanceof AuditedEntity)) {
            return false;
        }
        for (int i = 0; i < propertyNames.length; i++) {
            if ("lastTime".equals(propertyNames[i])) {
                currentState[i] = new Date();
                return true;
            }
        }
        return false;
    }

    private static boolean setIfNull(Object[] state, String[] propertyNames, String property, Object value) {
        for (int i = 0; i < propertyNames.length; i++) {
            if (property.equals(propertyNames[i]) && state[i] == null) {
                state[i] = value;
                return true;
            }
        }
        return false;
    }
}
