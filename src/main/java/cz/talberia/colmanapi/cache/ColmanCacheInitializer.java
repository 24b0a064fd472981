package cz.talberia.colmanapi.cache;

/**
 * Business interface of {@code ColmanCacheInitializerBean}.
 */
public interface ColmanCacheInitializer {

    void init();
}
