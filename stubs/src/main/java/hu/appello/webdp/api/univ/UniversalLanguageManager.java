/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.univ;

import javax.ejb.Local;
import hu.appello.webdp.model.UniversalLanguage;

/** Texts by universal-language id, in the language asked. */
@Local
public interface UniversalLanguageManager {

    /** The text row, or null. */
    UniversalLanguage getUniversalLanguageById(String univId);

    /** The text of {@code univId} in {@code language}, with {@code {0}}, {@code {1}}, ... filled from {@code params}; the id itself when there is no such text. */
    String getValue(String univId, String language, Object... params);

    String getValueByLang(UniversalLanguage univ, String language);

    String getSystemDefaultLanguage();

    boolean isSupportedLanguage(String language);
}
