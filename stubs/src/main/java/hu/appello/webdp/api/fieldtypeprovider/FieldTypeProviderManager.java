/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.fieldtypeprovider;

import javax.ejb.Local;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;

/** Java types of entity fields. */
@Local
public interface FieldTypeProviderManager {

    /** The Java type of the field the item describes. */
    Class<?> getFieldJavaType(BusinessEntityDescriptorItem item);
}
