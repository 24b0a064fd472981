package cz.talberia.colmanejb.util;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.EJBHelper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for the module's code lists ("cscollateral/&lt;code base&gt;").
 */
public final class CodeBaseUtils {

    private static final String MODULE = "cscollateral";

    private CodeBaseUtils() {
    }

    /** The display name of the code in the system's default language; the code itself when unknown. */
    public static String getUniv(String codeBaseCode, String codeElementCode) {
        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        return getUniv(codeBaseCode, codeElementCode, univManager.getSystemDefaultLanguage());
    }

    /** The display name of the code in the language; the code itself when unknown. */
    public static String getUniv(String codeBaseCode, String codeElementCode, String language) {
        if (codeElementCode == null) {
            return null;
        }
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        CodeElement element = codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode(MODULE + "/" + codeBaseCode, codeElementCode);
        if (element == null || element.getDisplayNameUniv() == null) {
            return codeElementCode;
        }
        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        String value = univManager.getValue(element.getDisplayNameUniv(), language);
        return value == null ? codeElementCode : value;
    }

    /**
     * The element of the code base whose display name, in the system's default language, is the
     * given text; null when there is none.
     */
    public static CodeElement getCodeElementByCodeBaseCodeAndCodeElementDisplayName(String codeBaseCode, String displayName, String module) {
        if (displayName == null) {
            return null;
        }
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        CodeBase codeBase = codeListManager.getCodeBaseById(module + "/" + codeBaseCode);
        if (codeBase == null || codeBase.getCodeElements() == null) {
            return null;
        }
        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        String language = univManager.getSystemDefaultLanguage();
        for (CodeElement element : codeBase.getCodeElements()) {
            if (element.getDisplayNameUniv() != null
                    && displayName.trim().equalsIgnoreCase(univManager.getValue(element.getDisplayNameUniv(), language))) {
                return element;
            }
        }
        return null;
    }

    /**
     * The code an element's description names for another code base, written there as
     * "&lt;code base&gt;:&lt;code&gt;;" (e.g. "CBCOL_CadastreSite:701;"); null when it names none. A tag counts only at
     * the start of the description or right after a ';', so "City:" is not found inside "CBCOL_CadastreCity:".
     */
    public static String getCodeElementCodeFromDescription(CodeElement codeElement, String codeBaseCode) {
        String description = codeElement == null ? null : codeElement.getDescription();
        if (description == null) {
            return null;
        }
        String tag = ";" + codeBaseCode + ":";
        int start = (";" + description).indexOf(tag);
        if (start < 0) {
            return null;
        }
        start += tag.length() - 1;
        int end = description.indexOf(';', start);
        String code = (end < 0 ? description.substring(start) : description.substring(start, end)).trim();
        return code.isEmpty() ? null : code;
    }

    /** The values of a separated list, trimmed, blanks dropped; empty for null. */
    public static Set<String> split(String value, String separator) {
        Set<String> result = new LinkedHashSet<String>();
        if (value != null) {
            for (String part : value.split(java.util.regex.Pattern.quote(separator))) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }
}
