/*
 * Local EJB interface building file names, from an ELNNV or a functional unit, and spreadsheet
 * bytes describing a cadastre refresh in a given language.
 */
package cz.talberia.colmanapi.sheetGenerator;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code RefreshFUFromCadastreXlsGeneratorManagerBean}.
 */
@Local
public interface RefreshFUFromCadastreXlsGeneratorManager {

    String generateFilename(ELNNV elnnv);

    String generateFilename(FunctionalUnit functionalUnit);

    byte[] generate(Set<CadastreSynchronizationComparisonDTO> cadastreSyncData, String language);

    /**
     * Takes the asset items on the certificate and on the functional unit, the missing ones each
     * mapped to a Boolean, and the matching ones, plus the unit and a cadastre synchronization.
     */
    byte[] generate(Set<RealEstateAssetItem> pcReais, Set<RealEstateAssetItem> fuReais, Map<RealEstateAssetItem, Boolean> missingReais, Set<RealEstateAssetItem> matchReais, FunctionalUnit fu, CadastreSynchronization currentCadastreSync, String language);
}
