package cz.talberia.colmanapi.cache;

/**
 * Remote view of {@code ColmanCacheInitializerBean}: lets an administration client fill the
 * module's caches.
 */
public interface ColmanCacheInitializerRemote {

    void init();
}
