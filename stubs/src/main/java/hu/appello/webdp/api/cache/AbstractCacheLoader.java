/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.cache;

/** Fills a {@link WebdpCache}; the cache calls it when it is read before being loaded. */
public abstract class AbstractCacheLoader {

    public abstract void load();
}
