package cz.talberia.colmanapi.sheetGenerator;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.IndustryCategory;
import cz.talberia.colmanejb.util.CodeBaseUtils;

import hu.appello.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.model.common.BaseEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Value converters of the exported overview sheet: a coded field of a loan, a collateral subtype
 * or an industry category is written as the display name of its code, from the code base
 * "CBCOL_&lt;Field&gt;" (e.g. collateralCode from CBCOL_CollateralCode), in the sheet's language.
 */
public class ExportSheetUtil {

    /** The converters by the entity class they convert fields of. */
    public Map<Class, ListExportPropertyValueResolver> getExportSheetConverters(final String language, Long userId) {
        ListExportPropertyValueResolver codeResolver = new ListExportPropertyValueResolver() {
            @Override
            public ListExportPropertyValue<Serializable> getListExportValue(BaseEntity entity, String field, String value) {
                String codeBase = "CBCOL_" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
                return new ListExportPropertyValue<Serializable>(CodeBaseUtils.getUniv(codeBase, value, language));
            }
        };
        Map<Class, ListExportPropertyValueResolver> converters = new HashMap<Class, ListExportPropertyValueResolver>();
        converters.put(BasicLoan.class, codeResolver);
        converters.put(CollateralSubtypeSettings.class, codeResolver);
        converters.put(IndustryCategory.class, codeResolver);
        return converters;
    }
}
