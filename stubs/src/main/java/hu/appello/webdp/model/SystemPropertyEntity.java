/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.businessentity.field.FieldType;
import hu.appello.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.appello.webdp.model.common.ModuleSpecificEntity;

/**
 * A system property: id {@code <module>/<section>/<name>}, a text value, and for date properties
 * whether the actual date stands in for the value.
 */
@Entity
@Table(name = "WDP_SYSTEM_PROPERTY")
@WebdpModule("wdp")
public class SystemPropertyEntity extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "SECTION")
    private String section;

    @Column(name = "PROPERTY_VALUE", length = 4000)
    private String value;

    /** {@code DateField}, {@code NumberField}, {@code BooleanField} or {@code StringField}. */
    @Column(name = "FIELD_TYPE")
    private String fieldType;

    @Enumerated(EnumType.STRING)
    @Column(name = "DATE_RESOLUTION")
    private DateResolution dateResolution;

    @Column(name = "ACTUAL_DATE")
    private Boolean actualDate;

    @Column(name = "ENVIRONMENT_SPECIFIC")
    private Boolean environmentSpecific = Boolean.FALSE;

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Boolean getActualDate() {
        return actualDate;
    }

    public void setActualDate(Boolean actualDate) {
        this.actualDate = actualDate;
    }

    public Boolean getEnvironmentSpecific() {
        return environmentSpecific;
    }

    public void setEnvironmentSpecific(Boolean environmentSpecific) {
        this.environmentSpecific = environmentSpecific;
    }

    /** The field descriptor of the value: a {@link DateFieldDescriptor} for date properties, else null. */
    public Object getDescriptor() {
        if (FieldType.DateField.name().equals(fieldType)) {
            return new DateFieldDescriptor(dateResolution == null ? DateResolution.DAY : dateResolution);
        }
        return null;
    }

    public void setDateResolution(DateResolution dateResolution) {
        this.dateResolution = dateResolution;
    }
}
