package cz.talberia.colmanapi.modeling.validation;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One error or warning of a modeling validation: the entity it is about (its business entity
 * descriptor id, id and the id shown to users), the field, and the message with its parameters.
 */
public class ValidationEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private String entityDisplayName;
    private final Long entityId;
    private final String visibleEntityId;
    private final String fieldName;
    private final String messageUniv;
    private final Object[] messageParameters;

    public ValidationEntry(String entityName, Long entityId, String visibleEntityId, String fieldName, String messageUniv, Object... messageParameters) {
        this.entityName = entityName;
        this.entityId = entityId;
        this.visibleEntityId = visibleEntityId;
        this.fieldName = fieldName;
        this.messageUniv = messageUniv;
        this.messageParameters = messageParameters == null ? new Object[0] : messageParameters;
    }

    /** The business entity descriptor id of the entity. */
    public String getEntityName() {
        return entityName;
    }

    public String getEntityDisplayName() {
        return entityDisplayName;
    }

    public void setEntityDisplayName(String entityDisplayName) {
        this.entityDisplayName = entityDisplayName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getVisibleEntityId() {
        return visibleEntityId;
    }

    /** The display-name univ id of the field, or null for an error about the whole entity. */
    public String getFieldName() {
        return fieldName;
    }

    public String getMessageUniv() {
        return messageUniv;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    /** The message parameters as text, comma separated; null when there are none. */
    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder();
        for (Object parameter : messageParameters) {
            if (parameter != null) {
                sb.append(sb.length() > 0 ? ", " : "").append(parameter);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    @Override
    public String toString() {
        return entityName + "[" + visibleEntityId + "] " + fieldName + ": " + messageUniv + Arrays.toString(messageParameters);
    }
}
