/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;

/** {@link WebdpCacheManager}: one set of caches for the application. */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class WebdpCacheManagerBean implements WebdpCacheManager {

    private final Map<String, WebdpCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("rawtypes")
    public WebdpCache getCache(String name) {
        return caches.computeIfAbsent(name, WebdpCache::new);
    }

    @Override
    public void clearAllCache() {
        for (WebdpCache<?, ?> cache : caches.values()) {
            cache.invalidate();
        }
    }
}
