/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity;

import java.io.Serializable;

import hu.appello.webdp.model.businessentity.field.FieldType;
import hu.appello.webdp.util.EntityUtils;

/** One field of a business entity: name, type, whether it is mandatory, its default value and type descriptor. */
public class BusinessEntityDescriptorItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String referenceName;
    private String fieldType;
    private Object descriptor;
    private Boolean mandatory;
    private Boolean dbMandatory;
    private String defaultValue;
    private String displayNameUniv;
    private Class<?> javaType;

    public BusinessEntityDescriptorItem() {
    }

    public BusinessEntityDescriptorItem(String id, String referenceName, FieldType fieldType, Object descriptor,
            Boolean mandatory, Class<?> javaType) {
        this.id = id;
        this.referenceName = referenceName;
        this.fieldType = fieldType.name();
        this.descriptor = descriptor;
        this.mandatory = mandatory;
        this.dbMandatory = mandatory;
        this.displayNameUniv = id;
        this.javaType = javaType;
    }

    public String getId() {
        return id;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getFieldType() {
        return fieldType;
    }

    /** The type descriptor: {@code RelationFieldDescriptor}, {@code NumberFieldDescriptor}, ... or null. */
    public Object getDescriptor() {
        return descriptor;
    }

    /** The type descriptor as XML. */
    public String getFieldTypeXml() {
        return descriptor == null ? null : EntityUtils.toXml(descriptor);
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public Boolean getDbMandatory() {
        return dbMandatory;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
