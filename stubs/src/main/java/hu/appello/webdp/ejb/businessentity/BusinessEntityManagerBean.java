/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessentity;

import java.util.Collection;
import java.util.Collections;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Hibernate;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.BeanUtils;

/**
 * {@link BusinessEntityManager}: the descriptors are read from the JPA metamodel of the persistence
 * unit (one per entity class, id {@code <WebdpModule>/<class>}, one item per attribute).
 */
@Stateless
public class BusinessEntityManagerBean implements BusinessEntityManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public BusinessEntityDescriptor getBusinessEntity(BusinessEntityHolder<?> entity) {
        if (entity == null) {
            return null;
        }
        if (entity.getBusinessEntityDescriptorId() != null) {
            BusinessEntityDescriptor d = getBusinessEntityById(entity.getBusinessEntityDescriptorId());
            if (d != null) {
                return d;
            }
        }
        return getBusinessEntity(Hibernate.getClass(entity));
    }

    @Override
    public BusinessEntityDescriptor getBusinessEntity(Class<?> entityClass) {
        return BusinessEntityDescriptors.of(em.getMetamodel()).byClass(entityClass);
    }

    @Override
    public BusinessEntityDescriptor getBusinessEntityById(String businessEntityDescriptorId) {
        return BusinessEntityDescriptors.of(em.getMetamodel()).byId(businessEntityDescriptorId);
    }

    @Override
    public BusinessEntityDescriptorItem getBusinessEntityDescriptorItemById(String itemId) {
        if (itemId == null || itemId.lastIndexOf('/') < 0) {
            return null;
        }
        int slash = itemId.lastIndexOf('/');
        return getBusinessEntityItemEntity(itemId.substring(0, slash), itemId.substring(slash + 1));
    }

    @Override
    public BusinessEntityDescriptorItem getBusinessEntityItemEntity(String businessEntityDescriptorId, String fieldName) {
        BusinessEntityDescriptor d = getBusinessEntityById(businessEntityDescriptorId);
        return d == null ? null : d.getItems().get(fieldName);
    }

    @Override
    public BusinessEntityDescriptorItem getBusinessEntityItemByPath(BusinessEntityDescriptor descriptor, String path) {
        BusinessEntityDescriptor d = descriptor == null ? null : getBusinessEntityById(descriptor.getId());
        BusinessEntityDescriptorItem item = null;
        for (String field : path.split("\\.")) {
            if (d == null) {
                return null;
            }
            item = d.getItems().get(field);
            if (item == null) {
                return null;
            }
            d = item.getDescriptor() instanceof RelationFieldDescriptor
                    ? getBusinessEntityById(((RelationFieldDescriptor) item.getDescriptor()).getTargetBusinessEntityId()) : null;
        }
        return item;
    }

    @Override
    public Collection<BusinessEntityDescriptorItem> getBusinessEntityItems(String businessEntityDescriptorId) {
        BusinessEntityDescriptor d = getBusinessEntityById(businessEntityDescriptorId);
        return d == null ? Collections.emptyList() : d.getItems().values();
    }

    @Override
    public <T> T find(Class<T> entityClass, Object id) {
        return id == null ? null : em.find(entityClass, id);
    }

    @Override
    public <T> T copyEntity(T entity) {
        return BeanUtils.cloneBean(entity);
    }
}
