/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.statemachine;

import java.util.Collection;
import java.util.List;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.datasource.DataSourceManager;
import hu.appello.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.ReflectionUtils;

/**
 * Prepares an entity before a transition saves it: the to-many composite associations are rebuilt
 * from the association changes sent with the transition. The helper in use is the class named by
 * the setting {@code merge_helper_class} (default: the module's
 * {@code cz.talberia.colmanejb.util.ColmanMergeHelper}), else this class.
 */
public class MergeHelper {

    public static final String HELPER_CLASS_PROPERTY = "merge_helper_class";

    private static final String DEFAULT_HELPER_CLASS = "cz.talberia.colmanejb.util.ColmanMergeHelper";

    private static volatile MergeHelper instance;

    protected CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    protected BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);

    protected DataSourceManager dataSourceManager = EJBHelper.getInstance().getEjb(DataSourceManager.class);

    protected FieldTypeProviderManager fieldTypeProviderManager = EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);

    public static MergeHelper getInstance() {
        MergeHelper helper = instance;
        if (helper == null) {
            synchronized (MergeHelper.class) {
                helper = instance;
                if (helper == null) {
                    String className = ApplicationProperties.getProperty(HELPER_CLASS_PROPERTY, DEFAULT_HELPER_CLASS);
                    try {
                        helper = (MergeHelper) Class.forName(className, true, MergeHelper.class.getClassLoader())
                                .getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | LinkageError e) {
                        helper = new MergeHelper();
                    }
                    instance = helper;
                }
            }
        }
        return helper;
    }

    protected void beforeMerge(StateMachineTransitionInstance transitionInstance, List<AssociationModificationInfo> associationModificationInfoList,
            boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {
        prepareAllToManyCompositeAssociations(transitionInstance.getEntity(), transitionInstance.getEntityInfo(), transitionInstance.getEventId(),
                associationModificationInfoList, stopPrepareToManyCompositeIfAssocInfoNotFound);
    }

    /** Prepares every to-many composite association of the entity that a modification info names. */
    protected void prepareAllToManyCompositeAssociations(BusinessEntityHolder<?> entity, EntityInfo entityInfo, Long eventId,
            List<AssociationModificationInfo> assocModificationInfos, boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {
        if (assocModificationInfos == null || assocModificationInfos.isEmpty()) {
            return;
        }
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntity(entity);
        if (descriptor == null) {
            return;
        }
        for (BusinessEntityDescriptorItem item : descriptor.getItems().values()) {
            if (!(item.getDescriptor() instanceof RelationFieldDescriptor)) {
                continue;
            }
            RelationFieldDescriptor rd = (RelationFieldDescriptor) item.getDescriptor();
            if (rd.getRelationKind() != RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION
                    || !RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(rd.getRelationType())) {
                continue;
            }
            boolean named = false;
            for (AssociationModificationInfo info : assocModificationInfos) {
                named |= item.getReferenceName().equals(info.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity());
            }
            if (named) {
                prepareToManyCompositeAssociation(entity, entityInfo, eventId, assocModificationInfos, item, stopPrepareToManyCompositeIfAssocInfoNotFound);
            }
        }
    }

    /**
     * Applies the modification info of one to-many composite association: removed children leave
     * the collection, new and modified ones join it.
     */
    @SuppressWarnings("unchecked")
    protected void prepareToManyCompositeAssociation(BusinessEntityHolder<?> entity, EntityInfo entityInfo, Long eventId,
            List<AssociationModificationInfo> assocModificationInfos, BusinessEntityDescriptorItem relationItem,
            boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {
        for (AssociationModificationInfo info : assocModificationInfos) {
            if (!relationItem.getReferenceName().equals(info.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity())) {
                continue;
            }
            Collection<BusinessEntityHolder<?>> children = (Collection<BusinessEntityHolder<?>>) ReflectionUtils.invokeGetterByFieldName(relationItem.getReferenceName(), entity);
            if (children == null) {
                return;
            }
            children.removeIf(c -> info.getRemovedEntityIds().contains(c.getId()));
            for (BusinessEntityHolder<?> c : info.getNewCompositeEntities()) {
                children.remove(c);
                children.add(c);
            }
            for (BusinessEntityHolder<?> c : info.getModifiedCompositeEntities()) {
                children.remove(c);
                children.add(c);
            }
            return;
        }
    }

    /** One-to-one composite children are removed with their owner by the JPA mapping (orphan removal); nothing to do here. */
    protected void orphanRemovalForOneToOneAssocWithFk(BusinessEntityHolder<?> entity, EntityInfo entityInfo) {
    }

    /** True when the association the info is about is a composition. */
    protected boolean isComposite(AssociationModificationInfo info, BusinessEntityManager businessEntityManager) {
        BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityDescriptorItemById(info.getAssociationFieldDescriptorOfOwnerEntity());
        return item != null && item.getDescriptor() instanceof RelationFieldDescriptor
                && ((RelationFieldDescriptor) item.getDescriptor()).getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION;
    }
}
