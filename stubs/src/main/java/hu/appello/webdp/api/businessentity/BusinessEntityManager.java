/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.businessentity;

import javax.ejb.Local;
import java.util.Collection;

import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.common.BusinessEntityHolder;

/** Business entities: their descriptors, look-up and copies. */
@Local
public interface BusinessEntityManager {

    /** The descriptor of the entity's class (or of its descriptor id when it has one). */
    BusinessEntityDescriptor getBusinessEntity(BusinessEntityHolder<?> entity);

    BusinessEntityDescriptor getBusinessEntity(Class<?> entityClass);

    /** The descriptor {@code <module>/<entity class>}, or null. */
    BusinessEntityDescriptor getBusinessEntityById(String businessEntityDescriptorId);

    /** The item {@code <descriptor id>/<field>}, or null. */
    BusinessEntityDescriptorItem getBusinessEntityDescriptorItemById(String itemId);

    BusinessEntityDescriptorItem getBusinessEntityItemEntity(String businessEntityDescriptorId, String fieldName);

    /** The item at the end of a dotted path of fields ({@code a.b.c}), or null. */
    BusinessEntityDescriptorItem getBusinessEntityItemByPath(BusinessEntityDescriptor descriptor, String path);

    /** The field items of the descriptor, or an empty list. */
    Collection<BusinessEntityDescriptorItem> getBusinessEntityItems(String businessEntityDescriptorId);

    <T> T find(Class<T> entityClass, Object id);

    /** A copy of the entity: same class, same field values (id included), not managed. */
    <T> T copyEntity(T entity);
}
