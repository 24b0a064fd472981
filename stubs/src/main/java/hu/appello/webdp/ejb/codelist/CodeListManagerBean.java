/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.codelist;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;

/** {@link CodeListManager} over the code list rows. */
@Stateless
public class CodeListManagerBean implements CodeListManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public CodeBase getCodeBaseById(String codeBaseId) {
        return codeBaseId == null ? null : em.find(CodeBase.class, codeBaseId);
    }

    @Override
    public CodeBase getCodeBaseByCode(String codeBaseCode, String module) {
        return getCodeBaseById(module + "/" + codeBaseCode);
    }

    @Override
    public CodeElement getCodeElementById(String codeElementId) {
        return codeElementId == null ? null : em.find(CodeElement.class, codeElementId);
    }

    @Override
    public CodeElement getCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode) {
        if (codeBaseId == null || codeElementCode == null) {
            return null;
        }
        return getCodeElementById(codeBaseId + "/" + codeElementCode);
    }

    @Override
    public CodeElement findCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode) {
        return getCodeElementByCodeBaseIdAndCodeElementCode(codeBaseId, codeElementCode);
    }

    @Override
    public CodeElement getCodeElementByCodeBaseCodeAndCodeElementCode(String codeBaseCode, String codeElementCode, String module) {
        return getCodeElementByCodeBaseIdAndCodeElementCode(module + "/" + codeBaseCode, codeElementCode);
    }
}
