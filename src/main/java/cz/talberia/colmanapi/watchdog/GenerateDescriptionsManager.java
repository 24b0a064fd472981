/*
 * Local EJB contract that generates a description for a watchdog entity, given either the entity
 * itself or its raw Class and Long id.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;

import javax.ejb.Local;

/**
 * Business interface of {@code GenerateDescriptionsManagerBean}.
 */
@Local
public interface GenerateDescriptionsManager {

    void generateDescriptionForWatchdogEntity(CSDynamicBaseEntity entity);

    void generateDescriptionForWatchdogEntity(Class clazz, Long entityId);
}
