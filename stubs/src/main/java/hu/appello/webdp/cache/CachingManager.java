/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.cache;

/** A bean that holds caches and can (re)load them. */
public interface CachingManager {

    void loadCaches();
}
