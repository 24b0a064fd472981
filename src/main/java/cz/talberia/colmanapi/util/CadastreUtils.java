package cz.talberia.colmanapi.util;

import cz.talberia.colmanejb.util.CodeBaseUtils;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.EJBHelper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Cadastre code lists: a cadastre territory belongs to a cadastre site (workplace), a site to a
 * district. The links and the territory's address parts are written in the code elements'
 * descriptions as "&lt;name&gt;:&lt;value&gt;;" (e.g. "CBCOL_CadastreSite:701;City:Praha;").
 */
public final class CadastreUtils {

    public static final String TERRITORY = "CBCOL_CadastreTerritory";
    public static final String SITE = "CBCOL_CadastreSite";
    public static final String DISTRICT = "CBCOL_CadastreDistrict";

    private CadastreUtils() {
    }

    private static CodeElement element(String codeBaseCode, String code) {
        if (code == null) {
            return null;
        }
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        return codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + codeBaseCode, code);
    }

    private static String territoryValue(String cadastreTerritory, String name) {
        return CodeBaseUtils.getCodeElementCodeFromDescription(element(TERRITORY, cadastreTerritory), name);
    }

    /** The site of the territory, or null. */
    public static String getCadastreSiteCode(String cadastreTerritory) {
        return territoryValue(cadastreTerritory, SITE);
    }

    /** The district of the site, or null. */
    public static String getCadastreDistrictCode(String cadastreSite) {
        return CodeBaseUtils.getCodeElementCodeFromDescription(element(SITE, cadastreSite), DISTRICT);
    }

    /** The codes of the active sites of the district. */
    public static Set<String> getCadastreSiteCodes(String cadastreDistrict) {
        Set<String> result = new LinkedHashSet<String>();
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        CodeBase sites = codeListManager.getCodeBaseById("cscollateral/" + SITE);
        if (cadastreDistrict == null || sites == null || sites.getCodeElements() == null) {
            return result;
        }
        for (CodeElement site : sites.getCodeElements()) {
            if (site != null && Boolean.TRUE.equals(site.getActive())
                    && cadastreDistrict.equals(CodeBaseUtils.getCodeElementCodeFromDescription(site, DISTRICT))) {
                result.add(site.getReferenceName());
            }
        }
        return result;
    }

    public static String getCityFromCodeBase(String cadastreTerritory) {
        return territoryValue(cadastreTerritory, "City");
    }

    public static String getRegionFromCodeBase(String cadastreTerritory) {
        return territoryValue(cadastreTerritory, "Region");
    }

    public static String getZipCodeFromCodeBase(String cadastreTerritory) {
        return territoryValue(cadastreTerritory, "ZipCode");
    }
}
