/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named in-memory cache; a set {@link AbstractCacheLoader} fills it on first read. */
public class WebdpCache<K, V> {

    private final String name;
    private final Map<K, V> map = new ConcurrentHashMap<>();
    private volatile AbstractCacheLoader cacheLoader;
    private volatile boolean loaded;

    public WebdpCache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public V get(K key) {
        if (!loaded && cacheLoader != null) {
            load();
        }
        return key == null ? null : map.get(key);
    }

    public void put(K key, V value) {
        if (key != null) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }

    public void remove(K key) {
        map.remove(key);
    }

    /** Empties the cache; it stays loaded, so a loader that clears and refills it is not run again by its own reads. */
    public void clear() {
        map.clear();
    }

    /** Empties the cache and has its loader fill it again on the next read, as a cache clear by a configuration import does. */
    public void invalidate() {
        loaded = false;
        map.clear();
    }

    /** Runs the cache loader now (when one is set). */
    public synchronized void load() {
        loaded = true;
        if (cacheLoader != null) {
            cacheLoader.load();
        }
    }

    public void setCacheLoader(AbstractCacheLoader cacheLoader) {
        this.cacheLoader = cacheLoader;
    }
}
