/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.configuration.transfer;

import java.util.Set;

import hu.appello.webdp.util.Pair;

/** The {@link ConfigLoadWithDelete}s of a module, by the entity type each deletes. */
public interface ConfigLoadWithDeleteFactory {

    Set<Pair<Class<?>, ConfigLoadWithDelete>> getConfigLoadWithDeleteInstances();
}
