/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.codelist;

import javax.ejb.Local;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;

/** Reads code lists and their codes (rows of {@code CodeBase}/{@code CodeElement}). */
@Local
public interface CodeListManager {

    /** The code base {@code <module>/<code>}, or null. */
    CodeBase getCodeBaseById(String codeBaseId);

    CodeBase getCodeBaseByCode(String codeBaseCode, String module);

    /** The code element {@code <code base id>/<code>}, or null. */
    CodeElement getCodeElementById(String codeElementId);

    CodeElement getCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode);

    CodeElement findCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode);

    CodeElement getCodeElementByCodeBaseCodeAndCodeElementCode(String codeBaseCode, String codeElementCode, String module);
}
