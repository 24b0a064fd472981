/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.univ;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.text.MessageFormat;

import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.util.ApplicationProperties;

/** {@link UniversalLanguageManager} over the text rows. */
@Stateless
public class UniversalLanguageManagerBean implements UniversalLanguageManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public UniversalLanguage getUniversalLanguageById(String univId) {
        return univId == null ? null : em.find(UniversalLanguage.class, univId);
    }

    @Override
    public String getValue(String univId, String language, Object... params) {
        UniversalLanguage univ = getUniversalLanguageById(univId);
        String text = univ == null ? null : univ.getText(language);
        if (text == null) {
            return univId;
        }
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }

    @Override
    public String getValueByLang(UniversalLanguage univ, String language) {
        return univ == null ? null : univ.getText(language);
    }

    @Override
    public String getSystemDefaultLanguage() {
        return ApplicationProperties.getProperty("default_language", "cs");
    }

    @Override
    public boolean isSupportedLanguage(String language) {
        if (language == null) {
            return false;
        }
        String l = language.toLowerCase();
        return l.equals("cs") || l.equals("cz") || l.equals("en");
    }
}
