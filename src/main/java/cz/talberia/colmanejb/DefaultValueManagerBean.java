/*
 * Fills empty properties of an audited entity with the defaults configured on its business entity
 * descriptor. setDefaultValues introspects the bean's writable properties and looks up each one's
 * descriptor item under cscollateral/<SimpleName>. When that item has a non-empty default and the
 * getter returns null, the default text is converted to the property type and the setter is called
 * reflectively. Failures are logged at debug level and skipped, so the entity is always returned,
 * possibly unchanged.
 */
package cz.talberia.colmanejb;

import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.DefaultValueManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.StringUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class DefaultValueManagerBean extends AbstractManager implements DefaultValueManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultValueManagerBean.class);

    @EJB
    BusinessEntityManager businessEntityManager;
    
    /**
     * Mutates and returns the same instance; a property that already holds a value is never
     * overwritten.
     */
    public <E extends AuditedEntity<?>> E setDefaultValues(E entity) {


        PropertyDescriptor[] descriptors = null;
        try {
            descriptors = Introspector.getBeanInfo(entity.getClass()).getPropertyDescriptors();
        } catch (Exception ex) {
            logger.debug("setDefaultValues failed: ", ex);
            return entity;
        }

        if (descriptors != null) {
            for (PropertyDescriptor descriptor : descriptors) {
                // Read-only properties, such as the class property, are skipped by the
                // write-method check.
                if (descriptor.getPropertyType() != null && descriptor.getWriteMethod() != null) {
                    BusinessEntityDescriptorItem fieldDescriptor = businessEntityManager.getBusinessEntityItemEntity("cscollateral/" + entity.getClass().getSimpleName(), descriptor.getName());

                    if (fieldDescriptor != null) {
                        if (!StringUtils.isEmpty(fieldDescriptor.getDefaultValue())) {
                            // hasValue returns null when the getter call fails, and
                            // Boolean.FALSE.equals(null) is false, so such a property is left
                            // alone rather than defaulted.
                            if (Boolean.FALSE.equals(hasValue(entity, descriptor))) {
                                setDefaultValue(entity, fieldDescriptor, descriptor);
                            }
                        }
                    }
                }
            }
        }
        return entity;
    }

    private <E extends AuditedEntity<?>> Boolean hasValue(E entity, PropertyDescriptor descriptor) {
        try {
            Method method = entity.getClass().getMethod(descriptor.getReadMethod().getName());
            Object fieldActualValue = method.invoke(entity);
            if (fieldActualValue != null) {
                return true;
            }
        } catch (Exception e) {
            logger.debug(descriptor.getReadMethod().getName());
            logger.debug("method failed: ", e);
            return null;
        }
        return false;
    }

    private <E extends AuditedEntity<?>>  void setDefaultValue(E entity, BusinessEntityDescriptorItem fieldDescriptor, PropertyDescriptor descriptor) {
        Object defaultValue = getDefaultValue(entity, fieldDescriptor, descriptor.getPropertyType());
        if (defaultValue != null) {
            try {
                // The setter is matched on the default value's exact class, so a setter declared
                // with a supertype or a primitive parameter is not found, and the failure is only
                // logged.
                Method method = entity.getClass().getMethod(descriptor.getWriteMethod().getName(), new Class[]{defaultValue.getClass()});
                method.invoke(entity, defaultValue);
            } catch (Exception ex) {
                logger.debug(descriptor.getWriteMethod().getName());
                logger.debug("method failed: ", ex);
            }
        }
    }

    private <E extends AuditedEntity<?>>  Object getDefaultValue(E entity, BusinessEntityDescriptorItem fieldDescriptor, Class<?> type) {

        Object result = null;

        // Only String, Boolean, BigDecimal and Date properties get a value; any other type,
        // primitives such as boolean included, yields null and setDefaultValue does nothing.
        if (type.equals(String.class)) {
            result = fieldDescriptor.getDefaultValue();
        } else if (type.equals(Boolean.class)) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            result = Boolean.valueOf(fieldDescriptor.getDefaultValue());
        } else if (type.equals(BigDecimal.class)) {
            // Decimal commas become points first, so "12,5" parses as 12.5.
            BigDecimal defaultValue = new BigDecimal(fieldDescriptor.getDefaultValue().replaceAll(",", "."));
            if (fieldDescriptor.getFieldType().equals("PercentageField")) {
                // Percentages are stored as fractions: 12.5 divided by 100 is 0.125, which rounds
                // half up at two places to 0.13.
                result = defaultValue.divide(NullSafeBigDecimalMethod.HUNDRED).setScale(2, RoundingMode.HALF_UP);
            } else {
                result = defaultValue;
            }
        } else if (type.equals(Date.class)) {
            // Dates use the application's day format; if that property is empty or the text does
            // not parse, the result stays null and no default is set.
            String dateFormat = ApplicationProperties.getProperty("date_format_day");
            if (StringUtils.isNotEmpty(dateFormat)) {
                try {
                    result = DateTime.parse(fieldDescriptor.getDefaultValue(), DateTimeFormat.forPattern(dateFormat)).toDate();
                } catch (Exception ex) {
                    logger.debug("parse failed: ", ex);
                }
            }
        }

        return result;
    }

}
