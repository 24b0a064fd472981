package cz.talberia.colmanapi;

import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.Local;

/**
 * Business interface of {@code SuperManagerBean}.
 */
@Local
public interface SuperManager {

    <E extends AuditedEntity<?>> E superFetch(Long entityId, Class<E> entityClass, String... fetchables);
}
