/*
 * Prepares an entity's to-many composite collections and the persistence context before a state
 * machine transition's merge. beforeMerge runs three steps in order: it rebuilds composite
 * collections unless the transition's entity info carries the skip parameter, it detaches the
 * persisted copy of an already saved entity that has changes, and it runs one-to-one orphan
 * removal for plain transitions. The overridden prepareToManyCompositeAssociation handles one
 * composite relation. It finds the matching modification record, loads the stored children for a
 * saved owner or empties the collection for a new one, and detaches them. It then applies removed,
 * new and modified children and keeps the composite EntityInfo entries in step with the
 * collection.
 */
package cz.talberia.colmanejb.util;

import hu.appello.webdp.api.datasource.DataSourceContext;
import hu.appello.webdp.ejb.statemachine.MergeHelper;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.FieldType;
import hu.appello.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Compare;
import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.CommonCodebaseReflectionUtils;
import hu.appello.webdp.util.ReflectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Specializes;

/**
 * Extending base MergeHelper with extra preparations before merge
 */
@Specializes
public class ColmanMergeHelper extends MergeHelper {

    /**
     * Key of an EntityInfo custom parameter; any non-null value under this key makes beforeMerge
     * skip the composite collection preparation.
     */
    public final static String SKIP_MERGE_HELPER_MANY_COMPOSITE_ASSOCIATIONS = "SKIP_MERGE_HELPER_MANY_COMPOSITE_ASSOCIATIONS";

    /**
     * Gives false when the transition has no entity info, so a missing info never skips anything.
     */
    private boolean hasCustomParameter(StateMachineTransitionInstance transitionInstance, String parameterName) {
        return (transitionInstance.getEntityInfo() != null && transitionInstance.getEntityInfo().getCustomParameters().get(parameterName) != null);
    }

    @Override
    protected void beforeMerge(StateMachineTransitionInstance transitionInstance, List<AssociationModificationInfo> associationModificationInfoList, boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {
        if (!hasCustomParameter(transitionInstance, SKIP_MERGE_HELPER_MANY_COMPOSITE_ASSOCIATIONS)) {
            // base method
            prepareAllToManyCompositeAssociations(transitionInstance.getEntity(), transitionInstance.getEntityInfo(),
                    transitionInstance.getEventId(), associationModificationInfoList, stopPrepareToManyCompositeIfAssocInfoNotFound);
        }

        // Because && binds tighter than ||, this reads as: saved entity AND (entity info with
        // modifications OR a non-empty association list). A new entity (null id) is never
        // detached.
        if (transitionInstance.getEntity().getId() != null
                && (transitionInstance.getEntityInfo() != null && transitionInstance.getEntityInfo().hasAnyModification() ||
                CollectionUtils.isNotEmpty(associationModificationInfoList))) {
            // Detaching the reference takes the managed copy of this id out of the persistence
            // context before the merge.
            crudManager.getEntityManager().detach(crudManager.getEntityManager().getReference(transitionInstance.getEntity().getClass(), transitionInstance.getEntity().getId()));
        }

        // Orphan removal runs only for transitions that are neither composite nor carry a
        // document.
        if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()) {
            // base method
            orphanRemovalForOneToOneAssocWithFk(transitionInstance.getEntity(), transitionInstance.getEntityInfo());
        }
    }

    @Override
    protected void prepareToManyCompositeAssociation(BusinessEntityHolder<?> entity, EntityInfo entityInfo, Long eventId,
                                                     List<AssociationModificationInfo> assocModificationInfos, BusinessEntityDescriptorItem relationItem, boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {
        // The asserts require a relation field backed by a RelationFieldDescriptor whose relation
        // is a to-many composition.
        Assert.isTrue(relationItem != null
                && FieldType.RelationField.name().equals(relationItem.getFieldType())
                && relationItem.getDescriptor() instanceof RelationFieldDescriptor, "");
        RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) relationItem.getDescriptor();
        Assert.isTrue(RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(fieldDescr.getRelationKind())
                && RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(fieldDescr.getRelationType()), "");

        //vyhledat informace o modifikacich na toManyRef (mohou byt o vice entitach)
        AssociationModificationInfo modificationInfo = null;
        // Takes the first record that is composite, names this relation, and belongs to this
        // owner. While the owner is unsaved (null id), any owner id in the record is accepted.
        if (assocModificationInfos != null) {
            for (AssociationModificationInfo info : assocModificationInfos) {
                if (isComposite(info, businessEntityManager)
                        && (entity.getId() == null || entity.getId().equals(info.getIdOfOwnerEntity()))
                        && relationItem.getReferenceName().equals(info.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity())) {
                    modificationInfo = info;
                    break;
                }
            }
        }

        // With the flag set and no record found, the EntityInfo and the collection are both left
        // as they are.
        if (modificationInfo == null && stopPrepareToManyCompositeIfAssocInfoNotFound) {
            return;
        }

        // With no record and no flag, only the composite entity infos for this relation are
        // cleared; the collection itself stays unchanged.
        if (modificationInfo == null) {
            //pokud neexistuji zadne modifikace, pouzito jen pro odstraneni existujicich componsite toMany entit z EntityInfo
            if (entityInfo != null) {
                entityInfo.deleteCompositeEntityInfos(relationItem.getReferenceName());
            }
            return;
        }

        // The target item is the mapped-by back reference on the child type, used both to query
        // children by owner and to point each child at its owner.
        BusinessEntityDescriptor targetEntityDescriptor = businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem targetItemDescriptor = businessEntityManager.getBusinessEntityItemByPath(targetEntityDescriptor, fieldDescr.getTargetMappedBy());

        //u existujici entity nacist ulozene composite toMany entity, jinak pouze vycistit kolekci
        Set<BusinessEntityHolder> entitites;
        // For a saved owner, the children are read as the system user with language "en" and the
        // transition's event id. The filter is "<backref>.id = owner id" with a left join on the
        // back reference, and the result replaces the owner's collection as a new HashSet (empty
        // when the query returns null).
        if (entity.getId() != null) {
            DataSourceContext dsc = new DataSourceContext(User.SYSTEM_USER, "en");
            dsc.setEventId(eventId);
            Filter ownerEntityFilter = new Compare.Equal(targetItemDescriptor.getReferenceName() + ".id", entity.getId());
            List<BusinessEntityHolder> l = dataSourceManager.find(targetEntityDescriptor.getId(), Arrays.asList(ownerEntityFilter), null, null, Arrays.asList(new Join(targetItemDescriptor.getReferenceName(), Join.JoinType.LEFT, false)), dsc);
            entitites = (l == null ? new HashSet() : new HashSet(l));
            //nastavit nactene entity jako Set do vlastnika
            ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(relationItem.getReferenceName(), entity, Set.class, entitites);
        } else {
            // For a new owner, the existing collection object is emptied in place, so later
            // additions go straight into the owner's own set.
            entitites = (Set<BusinessEntityHolder>) ReflectionUtils.invokeGetterByFieldName(relationItem.getReferenceName(), entity);
            entitites.clear();
        }

        //vycistit context JPA provideru - odpojit nactene entity
        for (BusinessEntityHolder e : entitites) {
            // Every loaded child is detached, so the instances from the modification record can
            // later be merged for the same ids.
            crudManager.getEntityManager().detach(e);
        }

        //smazat vygenerovane composite entityInfo pro tuto referenci, znovu se berou z modificationInfo
        if (entityInfo != null) {
            // Generated composite infos for this relation are dropped here; new and modified
            // children get theirs again from the record below.
            entityInfo.removeAllCompositeGeneratedEntityInfos(relationItem.getReferenceName());
        }

        //odstranit z kolekce entit, ktere jsou oznaceny jako odstranene
        if (CollectionUtils.isNotEmpty(modificationInfo.getRemovedEntityIds())) {
            // Matches are collected first and removed after the loop, because removing from the
            // set while iterating it would throw ConcurrentModificationException.
            Set<BusinessEntityHolder> removedEntities = new HashSet();
            for (BusinessEntityHolder e : entitites) {
                if (modificationInfo.getRemovedEntityIds().contains(e.getId())) {
                    removedEntities.add(e);
                    if (entityInfo != null) {
                        entityInfo.removeCompositeEntityInfo(relationItem.getReferenceName(), e);//jistojistota
                        // Each removed child gets a fresh EntityInfo with status Removed, which
                        // replaces any earlier info for that child.
                        EntityInfo removedEntityInfo = new EntityInfo();
                        removedEntityInfo.setOneToManyCompositeStatus(EntityInfo.OneToManyCompositeStatus.Removed);
                        entityInfo.addCompositeEntityInfo(relationItem.getReferenceName(), e, removedEntityInfo);
                    }
                }
            }
            entitites.removeAll(removedEntities);
        }

        //doplnit mastera "borcum" a pridat do kolekce
        if (CollectionUtils.isNotEmpty(modificationInfo.getNewCompositeEntities())) {
            for (BusinessEntityHolder e : modificationInfo.getNewCompositeEntities()) {
                // HashSet.add keeps an equal element that is already present, so removing first
                // makes the incoming instance the one that stays in the set.
                entitites.remove(e);//odstranit pripadnou puvodni instanci pred pridanim
                // The child's back reference is set to the owner, using the Java type that
                // fieldTypeProviderManager gives for that field.
                CommonCodebaseReflectionUtils.invokeSetterByFieldName(targetItemDescriptor.getReferenceName(), e, fieldTypeProviderManager.getFieldJavaType(targetItemDescriptor), entity);
                entitites.add(e);
                if (entityInfo != null) {
                    for (Map.Entry<BusinessEntityHolder, EntityInfo> entry : modificationInfo.getNewEntityInfos().entrySet()) {
                        // The info is matched by identity (==), not equals, in a linear scan; a
                        // new child with no identical key gets no composite info.
                        if (entry.getKey() == e) {
                            entityInfo.addCompositeEntityInfo(relationItem.getReferenceName(), e, entry.getValue());
                            break;
                        }
                    }
                }
            }
        }

        //pokud jsou nejake zmenene/modifikovane entity, pridat
        if (CollectionUtils.isNotEmpty(modificationInfo.getModifiedCompositeEntities())) {
            for (BusinessEntityHolder e : modificationInfo.getModifiedCompositeEntities()) {
                entitites.remove(e);//viz nahore
                CommonCodebaseReflectionUtils.invokeSetterByFieldName(targetItemDescriptor.getReferenceName(), e, fieldTypeProviderManager.getFieldJavaType(targetItemDescriptor), entity);
                entitites.add(e);//viz nahore
                if (entityInfo != null) {
                    entityInfo.removeCompositeEntityInfo(relationItem.getReferenceName(), e);//jistojistota
                    // Here the info is looked up with get(e), which uses equals/hashCode, so the
                    // stored value may be null if no equal key exists.
                    entityInfo.addCompositeEntityInfo(relationItem.getReferenceName(), e, modificationInfo.getModifiedEntityInfos().get(e));
                }
            }
        }
    }
}
