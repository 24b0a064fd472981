/*
 * Local EJB contract that turns a code base code plus a code element code into a display name
 * string, with overloads adding a returnNull flag and a language.
 */
package cz.talberia.colmanapi.description;

import javax.ejb.Local;

/**
 * Business interface of {@code DescriptionManagerHelperBean}.
 */
@Local
public interface DescriptionManagerHelper {

    String getDisplayNameCZ(String codeBaseCode, String codeElmentCode);

    String getDisplayNameCZ(String codeBaseCode, String codeElmentCode, boolean returnNull);

    String getDisplayName(String codeBaseCode, String codeElmentCode, boolean returnNull, String language);
}
