/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.systemproperty;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.text.SimpleDateFormat;
import java.util.Date;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;

/** {@link SystemPropertyManager} over the system property rows. */
@Stateless
public class SystemPropertyManagerBean implements SystemPropertyManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public SystemPropertyEntity getSystemProperty(String propertyId) {
        SystemPropertyEntity p = propertyId == null ? null : em.find(SystemPropertyEntity.class, propertyId);
        if (p == null) {
            throw new SystemPropertyNotFoundException(propertyId);
        }
        return p;
    }

    @Override
    public SystemPropertyEntity getSystemProperty(String module, String section, String name) {
        return getSystemProperty(module + "/" + section + "/" + name);
    }

    @Override
    public String getPropertyValueAsString(String module, String section, String name) {
        return getSystemProperty(module, section, name).getValue();
    }

    @Override
    public Integer getPropertyValueAsInteger(String module, String section, String name) {
        return SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(getSystemProperty(module, section, name));
    }

    @Override
    public Boolean getPropertyValueAsBoolean(String module, String section, String name) {
        return SystemPropertyManagerUtil.getSystemPropertyValueAsBoolean(getSystemProperty(module, section, name));
    }

    @Override
    public Date getPropertyValueAsDate(String module, String section, String name) {
        SystemPropertyEntity p = getSystemProperty(module, section, name);
        if (Boolean.TRUE.equals(p.getActualDate())) {
            return SysDateUtil.today();
        }
        return SystemPropertyManagerUtil.getSystemPropertyValueAsDate(p.getValue());
    }

    @Override
    public String convertBooleanValueToString(boolean value) {
        return Boolean.toString(value);
    }

    @Override
    public String convertDateValueToString(Date value, DateResolution resolution) {
        return value == null ? null : new SimpleDateFormat((resolution == null ? DateResolution.DAY : resolution).getDateFormat()).format(value);
    }

    @Override
    public SystemPropertyEntity updateSystemProperty(SystemPropertyEntity property, MethodExecutionContext executionContext) {
        return em.merge(property);
    }
}
