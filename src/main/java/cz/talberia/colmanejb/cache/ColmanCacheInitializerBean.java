/*
 * Loads the in-memory caches of four caching managers (frequency calculation, code table mapping,
 * collateral subtype settings and allocation runs) when init is called through the local or remote
 * interface. Each manager is handed to loadCache, which times its loadCaches call and logs the
 * elapsed milliseconds.
 */
package cz.talberia.colmanejb.cache;

import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.cache.ColmanCacheInitializer;
import cz.talberia.colmanapi.cache.ColmanCacheInitializerRemote;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;

import hu.appello.webdp.cache.CachingManager;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ColmanCacheInitializer implementation
 */
@Stateless
@Local(ColmanCacheInitializer.class)
@Remote(ColmanCacheInitializerRemote.class)
public class ColmanCacheInitializerBean implements ColmanCacheInitializer {
    private static final Logger logger = LoggerFactory.getLogger(ColmanCacheInitializerBean.class);

    @EJB
    private FrequencyCalculationManager frequencyCalculationManager;

    @EJB
    private CodeTableMapManager codeTableMapManager;

    @EJB
    private CollateralSubtypeSettingsManager collateralSubtypeSettingsManager;

    @EJB
    private AllocationRunManager allocationRunManager;

    /** {@inheritDoc} */
    @Override
    public void init() {
        logger.info("Webdp module cache loading started...");

        // The managers load one after another in this order, and an exception from one ends init,
        // so the managers after it are not loaded.
        loadCache(frequencyCalculationManager);
        loadCache(codeTableMapManager);
        loadCache(collateralSubtypeSettingsManager);
        loadCache(allocationRunManager);

    }

    /**
     * Loads the caches of the given manager and logs the time taken.
     */
    private void loadCache(CachingManager cachingManager) {
        // Wall-clock start time. The logged figure is taken only after loadCaches returns, so
        // nothing is logged for a manager whose loading throws.
        long millis = System.currentTimeMillis();

        cachingManager.loadCaches();

        logger.info("Cache loading finished in {} finished: {} ms", cachingManager.getClass().getName(), System.currentTimeMillis() - millis);
    }

}
