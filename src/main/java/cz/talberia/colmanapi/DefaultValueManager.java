package cz.talberia.colmanapi;

import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.Local;

/**
 * Business interface of {@code DefaultValueManagerBean}.
 */
@Local
public interface DefaultValueManager {

    <E extends AuditedEntity<?>> E setDefaultValues(E entity);
}
