/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.configuration.transfer;

import java.util.Collection;
import java.util.Map;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/** Deletes the stored configuration of one entity type before the new one is loaded. */
public interface ConfigLoadWithDelete {

    void deleteBeforeLoad(Map<Class<?>, Collection<Object>> newEntities, ConfigurationLoadContext loadContext,
            MethodExecutionContext executionContext);
}
