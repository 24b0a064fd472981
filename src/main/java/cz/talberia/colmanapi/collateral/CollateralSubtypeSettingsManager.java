/*
 * Local EJB contract for collateral subtype settings, cached through CachingManager. It lists
 * settings, filters them by collateral classification fields, and gives appraisal method defaults
 * and permissions for a setting.
 */
package cz.talberia.colmanapi.collateral;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;

import hu.appello.webdp.cache.CachingManager;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralSubtypeSettingsManagerBean}.
 */
@Local
public interface CollateralSubtypeSettingsManager extends CachingManager {

    void loadCaches();

    List<CollateralSubtypeSettings> getCollateralSubtypeSettings();

    List<CollateralSubtypeSettings> getCollateralSubtypeSettings(String collateralCode, String collateralClass, String collateralCategory, String collateralSubCategory, String collateralForm);

    /**
     * Same filter as above, with physicalClass added as a sixth criterion.
     */
    List<CollateralSubtypeSettings> getCollateralSubtypeSettings(String collateralCode, String collateralClass, String collateralCategory, String collateralSubCategory, String collateralForm, String physicalClass);

    List<String> getCollateralCodesForFunctionalUnit();

    /**
     * Given values of field1, returns the matching values of field2 across the settings.
     */
    List<String> getSubtypeSettingField2CodeElemsForField1CodeElems(String field1, List<String> codeElems, String field2);

    Collateral fetchSubtypeSettingsAndPartners(Collateral collateral);

    String getDefaultAppraisalMethod(CollateralSubtypeSettings subtypeSettings);

    boolean isAllowedAppraisalMethod(String appraisalMethod, CollateralSubtypeSettings subtypeSettings);
}
