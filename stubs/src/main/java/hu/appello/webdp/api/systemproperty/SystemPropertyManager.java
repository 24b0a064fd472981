/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.systemproperty;

import javax.ejb.Local;
import java.util.Date;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;

/** Reads and updates system properties (rows of {@code SystemPropertyEntity}, id {@code <module>/<section>/<name>}). */
@Local
public interface SystemPropertyManager {

    /** The property; {@link SystemPropertyNotFoundException} when there is none. */
    SystemPropertyEntity getSystemProperty(String propertyId);

    SystemPropertyEntity getSystemProperty(String module, String section, String name);

    String getPropertyValueAsString(String module, String section, String name);

    Integer getPropertyValueAsInteger(String module, String section, String name);

    Boolean getPropertyValueAsBoolean(String module, String section, String name);

    Date getPropertyValueAsDate(String module, String section, String name);

    String convertBooleanValueToString(boolean value);

    String convertDateValueToString(Date value, DateResolution resolution);

    SystemPropertyEntity updateSystemProperty(SystemPropertyEntity property, MethodExecutionContext executionContext);
}
