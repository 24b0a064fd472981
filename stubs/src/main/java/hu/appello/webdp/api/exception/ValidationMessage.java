/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.exception;

import java.io.Serializable;
import java.util.Arrays;

/** A validation message: universal-language id and its parameters. */
public class ValidationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String fieldNameUniv;
    private String messageUnivId;
    private Object[] messageParameters;

    public ValidationMessage() {
    }

    public ValidationMessage(String messageUnivId, Object... messageParameters) {
        this.messageUnivId = messageUnivId;
        this.messageParameters = messageParameters;
    }

    public ValidationMessage(String fieldName, String fieldNameUniv, String messageUnivId, Object... messageParameters) {
        this(messageUnivId, messageParameters);
        this.fieldName = fieldName;
        this.fieldNameUniv = fieldNameUniv;
    }

    public String getMessageUnivId() {
        return messageUnivId;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldNameUniv() {
        return fieldNameUniv;
    }

    @Override
    public String toString() {
        return messageUnivId + (messageParameters == null ? "" : Arrays.toString(messageParameters));
    }
}
