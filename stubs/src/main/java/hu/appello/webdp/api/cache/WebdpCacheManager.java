/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.cache;

import javax.ejb.Local;

/** The named caches of the application. */
@Local
public interface WebdpCacheManager {

    /** The cache of that name, created empty on first use. */
    @SuppressWarnings("rawtypes")
    WebdpCache getCache(String name);

    void clearAllCache();
}
