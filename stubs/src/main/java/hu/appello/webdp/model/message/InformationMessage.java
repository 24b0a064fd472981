/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.message;

import java.io.Serializable;

/** An information (or warning) message shown to the user after a method ran. */
public class InformationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageUnivId;
    private boolean warning;
    private Object[] messageParameters;

    public InformationMessage() {
    }

    public InformationMessage(String messageUnivId, boolean warning, Object... messageParameters) {
        this.messageUnivId = messageUnivId;
        this.warning = warning;
        this.messageParameters = messageParameters;
    }

    public String getMessageUnivId() {
        return messageUnivId;
    }

    public boolean isWarning() {
        return warning;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }
}
