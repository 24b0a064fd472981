/*
 * Local EJB contract for bulk real-estate valuation uploads. It loads lookup maps keyed by string,
 * saves upload records, fetches uploads for collateral assets, and applies them to functional
 * units and valuations, returning a count. It also counts or lists CSV content filtered by a JPQL
 * where-clause with positional parameters.
 */
package cz.talberia.colmanapi.valuation;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.valuation.BulkEvaluationREAIUpload;

import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Business interface of {@code BulkValuationsUpdateManagerBean}.
 */
@Local
public interface BulkValuationsUpdateManager {

    Map<String, Pair<Long, String>> loadFUIDandCollSettingsIDs();

    Map<String, BigDecimal> getCollSettingsMaxHairCuts();

    void saveBulkValuations(Collection<BulkEvaluationREAIUpload> bulkEvaluationREAIUploads);

    Map<Long, Long> fetchBulkEvaluationREAIUploadIdsForCollateralAssetIds();

    List<BulkEvaluationREAIUpload> fetchBulkEvaluationREAIUploadsForCollateralAssets(Collection<CollateralAsset> collateralAssets);

    int updateFUsAndValuations(Collection<BulkEvaluationREAIUpload> bulkEvaluationREAIUploadOriginals, Collection<CollateralAsset> collateralAssets);

    /**
     * The count and the content methods take the same pair of where-clause and positional
     * parameters.
     */
    int countBulkEvaluationContent(String whereJpql, Object[] positionalParams);

    List<Object[]> getBulkEvaluationCSVContent(String whereJpql, Object[] positionalParams);
}
