/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.univ;

import java.io.Serializable;

/** A universal-language id with its parameters: a message to show. */
public class UnivParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String univId;
    private final Object[] parameters;

    public UnivParameter(String univId, Object... parameters) {
        this.univId = univId;
        this.parameters = parameters;
    }

    public String getUnivId() {
        return univId;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
