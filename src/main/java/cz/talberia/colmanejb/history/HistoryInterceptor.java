/*
 * Builds business-history records on top of the inherited audit interceptor, for entities whose
 * class or superclass carries AuditedBusinessHistory and for related owners named in
 * AuditedRelation annotations. The save, dirty-flush, delete and collection callbacks each route
 * into createHistory. createHistory keeps pending history objects in the dirtyObjects map, keyed
 * first by the source holder and then by the target entity. It reuses a pending record for the
 * same pair instead of making a second one. preFlush later persists the pending records through
 * CrudManager before the inherited flush handling runs. When
 * QueryRewritingHistoryInterceptorController reports disabled, each callback only delegates to the
 * superclass, and isTransient lets entities with an assigned id be inserted as new.
 */
package cz.talberia.colmanejb.history;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.audit.AuditedBusinessHistory;
import cz.talberia.colman.model.audit.AuditedRelation;
import cz.talberia.colman.model.audit.AuditedRelations;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.history.CSHistoryManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.thread.QueryRewritingHistoryInterceptorController;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.ejb.audit.AuditedEntityInterceptor;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.Identifiable;
import hu.appello.webdp.model.RevisionInfo;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.ModuleSpecificEntity;
import hu.appello.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.appello.webdp.model.common.NonVersionedBaseEntity;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityNotFoundException;

import org.hibernate.CallbackException;
import org.hibernate.Hibernate;
import org.hibernate.collection.internal.PersistentSet;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity interceptor logujici zmeny v business pohledu - rozsirei co uklada enversovsky interceptor
 * tzn. uklada identifikovatelne zmeny z pohledu uzivatele vzdat. historii entity.
 * 
 * @see hu.appello.webdp.ejb.audit.AuditedEntityInterceptor
 * 
 */
public class HistoryInterceptor extends AuditedEntityInterceptor {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(HistoryInterceptor.class);
    
    /**
     * Static, so one cache serves every interceptor instance. It maps an entity class to its
     * ReflectASM accessor, which processAuditRelation uses to call getters and setters by name.
     */
    private static final Map<Class<?>, MethodAccess> methodAccesCache = Maps.newConcurrentMap();
    // NOTE: tady jsou na vstupu vzdycky klasicke Entity
    protected Map<BusinessHistoryHolder<?>, Map<BaseEntity, BusinessHistoryInterface<?>>> dirtyObjects = new ConcurrentHashMap<BusinessHistoryHolder<?>, Map<BaseEntity, BusinessHistoryInterface<?>>>();

    /**
     * Each manager stays null until its getter first runs and resolves it through EJBHelper. Code
     * in this class goes through these getters, except preFlushLocal, which looks up its own local
     * CrudManager.
     */
    private CSHistoryManager historyManager;
    private DescriptionManager descriptionManager;
    private CrudManager crudManager;

    public HistoryInterceptor() {
        super();
    }
    
    public CSHistoryManager getHistoryManager() {
        if (historyManager == null) {
            historyManager = EJBHelper.getInstance().getEjb(CSHistoryManager.class);
        }
        return historyManager;
    }

    public DescriptionManager getDescriptionManager() {
        if (descriptionManager == null) {
            descriptionManager = EJBHelper.getInstance().getEjb(DescriptionManager.class);
        }
        return descriptionManager;
    }

    public CrudManager getCrudManager() {
        if (crudManager == null) {
            crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }

    /**
     * Returns the cached accessor for the class and builds one on a miss.
     */
    private static MethodAccess getMethodAccess(Class<?> type) {
        MethodAccess ma;
        // The get and the put are separate steps, so two threads missing at once may each build an
        // accessor. The later put then replaces the earlier one.
        if ((ma = methodAccesCache.get(type)) == null) {
            ma = MethodAccess.get(type);
            methodAccesCache.put(type, ma);
        }
        return ma;
    }

    /**
     * Hibernate calls this before inserting an entity. History is recorded first, and the
     * inherited result is still what goes back to Hibernate, so whether the state array was
     * changed is decided by the superclass alone.
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            return super.onSave(entity, id, state, propertyNames, types);
        } else {
            return onSaveLocal(entity, id, state, propertyNames, types);
        }
    }

    private boolean onSaveLocal(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {

        // Histories for related owners are created before the entity's own history. On save, the
        // state and property names are passed along but only read on the delete path.
        processPlainAndNestedAuditRelations(entity, Operation.ON_SAVE, state, propertyNames);

        return super.onSave(entity, id, state, propertyNames, types);
    }

    /**
     * This method is shared by save and delete. It handles both the single AuditedRelation and the
     * repeatable AuditedRelations container, and runs both when both are present. It then records
     * the entity's own history, except on delete, where the self record is handled by
     * onDeleteLocal.
     */
    private void processPlainAndNestedAuditRelations(Object entity, Operation operation, Object[] state,
            String[] propertyNames) {
        // These annotations are read with getAnnotation on the runtime class, without the
        // superclass walk that getAuditedBusinessHistory performs.
        AuditedRelation auditedRelation = entity.getClass().getAnnotation(AuditedRelation.class);
        AuditedRelations auditedRelations = entity.getClass().getAnnotation(AuditedRelations.class);

        if (auditedRelation != null) {
            processAuditRelation(entity, auditedRelation, operation, state, propertyNames);
        }
        if (auditedRelations != null) {
            for (AuditedRelation item : auditedRelations.value()) {
                processAuditRelation(entity, item, operation, state, propertyNames);
            }
        }

        // create/update/remove to self
        if (operation != Operation.ON_DELETE) {
            // The lookup walks superclasses, so an entity subclass inherits the history type
            // declared on a parent.
            AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(entity.getClass());
            if (auditedBusinessHistory != null) {
                // souhrnné entity nepracují s nadefinovanou bussiness history u kterého porovnávají source entity
                // nechám si tam tedy dávat rovnou source
                if (entity instanceof Collateral || entity instanceof CollateralAsset) {
                    // In either branch the entity is passed as its own target. createHistory
                    // therefore keys the record under the entity itself and may choose the
                    // ON_CREATE or ON_CREATE_WITHOUT_PREV transition, because source and target
                    // ids match.
                    createHistory(auditedBusinessHistory.value(), (BaseEntity) entity, entity /* tady je entita kterej poslal protoze je to source entita*/,
                            operation);
                    
                }
                else {
                    createHistory(auditedBusinessHistory.value(), (BaseEntity) entity, entity, operation);
                }
            }
        }
    }

    /**
     * Hibernate calls this for an entity whose state changed since it was loaded. The inherited
     * result is returned unchanged.
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        } else {
            return onFlushDirtyLocal(entity, id, currentState, previousState, propertyNames, types);
        }
    }

    private boolean onFlushDirtyLocal(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        // A modified history entity never produces history about itself. Control falls straight
        // through to the superclass call at the end.
        if (entity instanceof BusinessHistoryInterface) {
            //pokud modifikujeme history tak vypadnu asi by melo stacit

        } else {
            if (entity instanceof BaseEntity) {
                //pokud modifikujeme dirty zaznam, ktery je ve stavu deleted, pak vypadnu
                if (((BaseEntity) entity).isDeleted() != null && ((BaseEntity) entity).isDeleted()) {
                   // Soft-deleted entities skip both the self history and the relation processing.
                   // A null isDeleted counts as not deleted.
                   return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
                }
            }

            // create/update/remove to self
            AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(entity.getClass());
            if (auditedBusinessHistory != null) {
                // This flag becomes true only when at least one property has a real change.
                boolean changed = false;
                // A property counts as changed only if neither its old nor its new value is an
                // uninitialized proxy or an uninitialized PersistentSet. The two values must also
                // differ under the local equals helper, and the property must not be lastTime,
                // lastUser or aggregatedAttributesXml. For example, a flush where only lastTime
                // moved, or where an amount went from 2.5 to 2.50, creates no ON_MODIFY record.
                for (int i = 0; i < currentState.length; i++) {
                    // Unloaded associations are never compared, so an association that was never
                    // read can't register as a change.
                    if (!(previousState[i] instanceof HibernateProxy) ||
                            !((HibernateProxy) previousState[i]).getHibernateLazyInitializer().isUninitialized()) {
                        if (!(currentState[i] instanceof HibernateProxy) ||
                                !((HibernateProxy) currentState[i]).getHibernateLazyInitializer().isUninitialized()) {
                            if (!(previousState[i] instanceof PersistentSet) ||
                            ((PersistentSet) previousState[i]).wasInitialized()) {
                                if (!(currentState[i] instanceof PersistentSet) ||
                                ((PersistentSet) currentState[i]).wasInitialized()) {
                                    if (!equals(currentState[i], previousState[i])) {
                                        if (!"lastTime".equals(propertyNames[i])) {
                                            if (!"lastUser".equals(propertyNames[i])) {
                                                if (!"aggregatedAttributesXml".equals(propertyNames[i])) {
                                                    changed = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (changed) {
                    // souhrnné entity nepracují s nadefinovanou bussiness history u kterého porovnávají source entity
                    // nechám si tam tedy dávat rovnou source
                    if (entity instanceof Collateral || entity instanceof CollateralAsset){
                        // Summary entities are targets of their own modification, as in the save
                        // path.
                        createHistory(auditedBusinessHistory.value(), (BaseEntity) entity, entity, Operation.ON_MODIFY);
                    }
                    else {
                        // A null target means the record is keyed under the source entity. No
                        // Envers revision is read for it and no target id, type or description is
                        // filled in.
                        createHistory(auditedBusinessHistory.value(), (BaseEntity) entity, null, Operation.ON_MODIFY);
                    }
                }
            }

            // Relation processing runs whether or not a tracked property changed. previousState is
            // passed only to satisfy the signature, since processAuditRelation reads the state
            // array just on delete.
            AuditedRelation auditedRelation = entity.getClass().getAnnotation(AuditedRelation.class);
            if (auditedRelation != null) {
                processAuditRelation(entity, auditedRelation, Operation.ON_MODIFY, previousState, propertyNames);
            }
            AuditedRelations auditedRelations = entity.getClass().getAnnotation(AuditedRelations.class);
            if (auditedRelations != null) {
                for (AuditedRelation item : auditedRelations.value()) {
                    processAuditRelation(entity, item, Operation.ON_MODIFY, previousState, propertyNames);
                }
            }
        }
        return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
    }

    /**
     * Hibernate calls this before deleting an entity. The superclass call at the end runs for
     * every entity, including history entities.
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            super.onDelete(entity, id, state, propertyNames, types);
        } else {
            onDeleteLocal(entity, id, state, propertyNames, types);
        }
    }

    private void onDeleteLocal(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // History rows themselves create no further history when deleted.
        if (entity instanceof BusinessHistoryInterface<?>) {
        	//pokud modifikujeme history tak by se v praxi nemela nikdy smazat dojem je, ze pak delame opravdu naskem history entity

        } else {

            // A snapshot of the entity's pending histories is taken, and the entity is then
            // dropped from dirtyObjects. This way preFlush never saves records for an entity being
            // deleted, while the snapshot still lets already-saved ones be removed below. Entities
            // that are not holders simply have no entry, and the snapshot is null.
            Map<BaseEntity, BusinessHistoryInterface<?>> dirtyBaseEntityHistoryMap = dirtyObjects.get(entity);

            dirtyObjects.remove(entity);

            // delete from self and dependencies (by own id!)
            processPlainAndNestedAuditRelations(entity, Operation.ON_DELETE, state, propertyNames);

            // Each persisted history row attached to the holder is deleted through CrudManager.
            if (entity instanceof BusinessHistoryHolder<?>) {

                // delete from self
                for (BusinessHistoryInterface<?> history : ((BusinessHistoryHolder<?>) entity).getHistory()) {

                    // A row found here is removed from the snapshot first, so the loop over
                    // leftover pending records doesn't try to delete it a second time.
                    if (dirtyBaseEntityHistoryMap != null) {
                        BaseEntity removeKey = null;
                        for (Map.Entry<BaseEntity, BusinessHistoryInterface<?>> dirtyHistoryEntry : dirtyBaseEntityHistoryMap
                                .entrySet()) {
                            if (dirtyHistoryEntry.getValue() != null && history.equals(dirtyHistoryEntry.getValue())) {
                                removeKey = dirtyHistoryEntry.getKey();
                                break;
                            }
                        }

                        if (removeKey != null) {
                            dirtyBaseEntityHistoryMap.remove(removeKey);
                        }
                    }

                    // Rows already flagged as deleted are only logged.
                    if (!Boolean.TRUE.equals(history.isDeleted())) {
                        getCrudManager().delete((AuditedEntity) history, MethodExecutionContextTreadLocal.get(), false, false);
                    } else {
                        logger.warn(history + " already deleted!");
                    }
                }
            }

            // delete history tied to other entities than BusiessInterface
            if (dirtyBaseEntityHistoryMap != null) {
                // Only pending records that already have an id are deleted here. A record without
                // an id was never saved and disappears together with the snapshot.
                for (BusinessHistoryInterface<?> dirtyHistory : dirtyBaseEntityHistoryMap.values()) {
                    if (dirtyHistory != null && dirtyHistory.getId() != null) {
                        if (!Boolean.TRUE.equals(dirtyHistory.isDeleted())) {
                            getCrudManager().delete((AuditedEntity) dirtyHistory, MethodExecutionContextTreadLocal.get());
                        } else {
                            logger.warn(dirtyHistory + " already deleted!");
                        }
                    }
                }
            }
        }
        super.onDelete(entity, id, state, propertyNames, types);
    }

    /**
     * Hibernate calls this at the start of a flush. Pending histories are persisted here so they
     * are written alongside the revision being flushed.
     */
    @Override
    public void preFlush(Iterator entities) {
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            super.preFlush(entities);
        } else {
            preFlushLocal(entities);
        }
    }

    /**
     * Entries are not removed from dirtyObjects after saving. On a later flush, the history id
     * check skips records saved earlier.
     */
    private void preFlushLocal(Iterator entities) {

        // early save historiy, because of mismatch of history VS revision
        CrudManager crudManager = null;
        // The CrudManager is looked up lazily, so a flush with no pending history never resolves
        // it.
        for (BusinessHistoryHolder businessHistoryHolder : dirtyObjects.keySet()) {

        	Map<BaseEntity, BusinessHistoryInterface<?>> baseEntityBusinessHistoryInterfaceMap = dirtyObjects.get(businessHistoryHolder);
        	
            for (BaseEntity baseEntity : baseEntityBusinessHistoryInterfaceMap.keySet()) {
                if (crudManager == null) {
                    crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                }

                // element could be deleted
                BusinessHistoryInterface history = baseEntityBusinessHistoryInterfaceMap.get(baseEntity);
                // A record is skipped if it is missing, has no entity, or its entity is
                // soft-deleted. A skipped record stays in the map.
                if (history != null && history.getEntity() != null
                		&& (history.getEntity().isDeleted() == null || !history.getEntity().isDeleted())) {

					// Only records that have not been persisted yet are saved.
					if (history.getId() == null) {

						BaseEntity historyEntity = history.getEntity();
						
						// entity could be already deleted, we try to look it up. If it is deleted,
						// it is in nonready state and findEntity return null
						try {
							// An entity with no id yet can't be looked up. Its record stays
							// pending and can be saved on a later flush once an id exists.
							if (historyEntity.getId() == null) {
								historyEntity = null;
							}
							else {
								// The lookup uses the unproxied class. If the row is gone, the
								// lookup yields null or throws EntityNotFoundException, and either
								// case stops the save.
								historyEntity = crudManager.getEntityManager().find(
										EntityUtil.getOriginalClass(historyEntity), historyEntity.getId());
							}
						}
						catch (EntityNotFoundException e) {
							historyEntity = null;
						}
						
						if (historyEntity != null) {

							// there must be entity set to null, because of one-to-one
							// constraint
							if (history.getId() == null && history.getEntity() != null) {
								// The record is first inserted with no entity reference and then
								// saved again with the reference restored. The restored reference
								// is the instance returned by find, not the one the record held
								// before.
								history.setEntity(null);
								crudManager.save((AuditedEntity) history, MethodExecutionContextTreadLocal.get(), true, false);
								history.setEntity(historyEntity);
							}

							// saving history with set one-to-one relation
							crudManager.save((AuditedEntity) history, MethodExecutionContextTreadLocal.get(), true, false);

							// add this history to entity if collection is initialized (Hibernate would lose
							// the inserted one otherwise)
							Set<BusinessHistoryInterface<?>> historySet = (Set<BusinessHistoryInterface<?>>) businessHistoryHolder.getHistory();
							if (Hibernate.isInitialized(historySet)) {
								historySet.add(history);
							}
						}
					}
                }
            }
        }
        // The inherited pre-flush handling runs only after all pending histories have been saved.
        super.preFlush(entities);
    }

    /**
     * This method reads the relation named by the annotation's field through a generated getter;
     * for example, field "asset" calls getAsset. The owner, or each owner in a collection, that is
     * a BusinessHistoryHolder with AuditedBusinessHistory then gets a history whose target is the
     * changed entity.
     */
    private void processAuditRelation(Object entity, AuditedRelation auditRelation, Operation operation, Object[] state,
            String[] propertyNames) {
        String field = auditRelation.field();

        MethodAccess methodAccess = getMethodAccess(entity.getClass());
        // ReflectASM fails here if the entity class has no getter with that name.
        int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(field));
        Object rawRelationEntity = methodAccess.invoke(entity, index);
        // During a delete the getter may already return null, so the value is taken from
        // Hibernate's state array. The field must appear in propertyNames, since indexOf returns
        // -1 otherwise and get(-1) throws.
        if (operation == Operation.ON_DELETE && rawRelationEntity == null) {
        	List<String> propertyNameList = Arrays.asList(propertyNames);
        	int fieldIndex = propertyNameList.indexOf(field);
        	List<Object> stateObjects = Arrays.asList(state);

        	rawRelationEntity = stateObjects.get(fieldIndex);
        }

        // Only a single history holder or a collection can yield owners, so any other value ends
        // processing.
        if (rawRelationEntity == null || 
        		(rawRelationEntity instanceof BusinessHistoryHolder == false &&
        		rawRelationEntity instanceof Collection == false)) {
            return;
        }
        
        Set<Object> relationEntities = new HashSet<Object>();
        //poresim to pro collection
        if (rawRelationEntity instanceof Collection) {
            // Collection elements that are not history holders are ignored. The HashSet drops
            // duplicates by their equals.
            for (Object relationEntity : (Collection<?>) rawRelationEntity) {
                if (relationEntity instanceof BusinessHistoryHolder == false) {
                    continue;
                }

                relationEntities.add(relationEntity);
            }
        }
        else {
            relationEntities.add(rawRelationEntity);
        }
        
        for (Object relationEntity : relationEntities) {
            // The superclass walk in getAuditedBusinessHistory lets a proxy subclass still find
            // the annotation declared on the entity class.
            AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(relationEntity.getClass());
            
			if (auditedBusinessHistory == null) {
				logger.warn("No AuditedBusinessHistory annotation found on owner " + relationEntity.getClass().getName());
				continue;
			}
            
			if (relationEntity instanceof HibernateProxy) {
                // The proxy is unwrapped, which loads it, so the reflective calls below and the
                // BaseEntity cast act on the real owner object.
                relationEntity = ((HibernateProxy) relationEntity).getHibernateLazyInitializer().getImplementation();
            }
			
			//of nonexisting entities there may be updated only fake proxies
            //tohle nejspis odstraneni nascooplych apendu protoze prave probiha delete a loadnuty proxy je uz nenulovy
            if (relationEntity != null && operation == Operation.ON_DELETE) {
                // On delete, if the owner's reverse field still holds an entity, it is set to null
                // through its setter. For example, reverseField "collateral" reads getCollateral
                // and calls setCollateral with the deleted entity's runtime class as the parameter
                // type.
                methodAccess = getMethodAccess(relationEntity.getClass());
                index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(auditRelation.reverseField()));
                Object fieldEntity =  methodAccess.invoke(relationEntity, index);
                if (fieldEntity instanceof BaseEntity && !entity.getClass().equals(PersistentSet.class)) {
                    index = methodAccess.getIndex("set" + StringUtils.firstLetterUpper(auditRelation.reverseField()), entity.getClass());
                    Object nullValue = null;
                    methodAccess.invoke(relationEntity, index, nullValue);
                }
            }
            
            // The owner is the source of the record and the changed entity is its target.
            createHistory(auditedBusinessHistory.value(), (BaseEntity) relationEntity, entity, operation);    
        }
        return;
    }

    /**
     * The source must be a BusinessHistoryHolder, because it is cast to one as the dirtyObjects
     * key. Records are only built and kept in memory here; preFlush persists them.
     */
    protected void createHistory(final Class<? extends BusinessHistoryInterface> businessHistoryClass,
            BaseEntity sourceEntity, Object targetEntity, Operation operation) {

        // for deleted does not track
        if (sourceEntity.isDeleted() != null && sourceEntity.isDeleted()) {
            // No history is recorded for a soft-deleted source.
            return;
        }

        Long currentRevision = null;

        // The Envers revision is read only for audited targets. Passing true makes Envers create
        // the current revision entity if none exists yet in this transaction.
        if (targetEntity instanceof AuditedEntity<?>) {
            AuditReader reader = AuditReaderFactory.get(getCrudManager().getEntityManager());
            RevisionInfo revInfo = reader.getCurrentRevision(RevisionInfo.class, true);
            currentRevision = revInfo != null ? Long.valueOf(revInfo.getId()) : null;
        }

        // Each source has its own inner map, keyed by target entity, or by the source itself when
        // the target is null.
        Map<BaseEntity, BusinessHistoryInterface<?>> historyMap = dirtyObjects.get(sourceEntity);
        BusinessHistoryInterface history = null;
        // A source without a map has no pending record yet, so a new history is created without a
        // lookup.
        if (historyMap == null) {
            historyMap = new ConcurrentHashMap<BaseEntity, BusinessHistoryInterface<?>>();
            dirtyObjects.put((BusinessHistoryHolder<?>) sourceEntity, historyMap);
            history = (BusinessHistoryInterface<?>) BeanUtils.instantiate(businessHistoryClass);
        } else {

            // lovim tady jen takze to neznamena ze tahle historie bude ulozena po novu
            // v takovem pripade bych mohl neudelat nic a zbavit se odkazovanych objektu
            if (targetEntity != null) {
                // The lookup key follows the same rule used when storing the record at the end of
                // this method.
                history = historyMap.get(targetEntity);
            } else {
                history = historyMap.get(sourceEntity);
            }

            if (history != null) {
                // An existing pending record keeps all its fields, and only a delete overwrites
                // its transition. For example, an owner that gains and then loses an item before
                // the flush ends up with one record whose transition is the delete text.
                if (operation == Operation.ON_DELETE) {
                    // NOTE: Q je tahle vec co nejak udela na onDelete?
                    history.setTransition(operation.getDescUniv());
                }
                return;
            }

            history = (BusinessHistoryInterface<?>) BeanUtils.instantiate(businessHistoryClass);
        }

        // Every early return below leaves the source's inner map in dirtyObjects, even if it was
        // created empty by this call.
        EntityUtil.setBaseFields((AuditedEntity) history);

        history.setEntity(sourceEntity);
        if (history  instanceof AuditedEntity) {
            ((AuditedEntity<?>) history).setCreateTime(new Date());
        }
        
        // u poloziek aktiva vhodim jen ty modal polozky ktere do tyhle zmeny byly editovany
        // jinak by se v historii objevili nepoužité polozky
        if (targetEntity instanceof CollateralAssetItem){
            // For asset items, a record is made only when the current transition context names the
            // item. An item matches if a modified holder has the same id, or if a new
            // CollateralAssetItem has an equal description. Without a transition context this
            // filter does not apply.
            boolean foundItem = false;
            if (MethodExecutionContextTreadLocal.get().getTransitionExecutionContext() != null){
                if (MethodExecutionContextTreadLocal.get().getTransitionExecutionContext().getAssociationModificationInfo() == null){
                    // A transition context without association info means no item was edited, so
                    // no record is made.
                    return;
                }
                for (AssociationModificationInfo info : MethodExecutionContextTreadLocal.get().getTransitionExecutionContext().getAssociationModificationInfo()){
                        if (info == null) {
                            continue;
                        }
                        // hledam v editovanych
                        if (info.getModifiedCompositeEntities() != null){
                            for (BusinessEntityHolder holder : info.getModifiedCompositeEntities()){
                                if (holder.getId().equals(((CollateralAssetItem) targetEntity).getId())){
                                    foundItem = true;
                                    break;
                                }
                            }
                        }
                        // hledam v novych
                        if (info.getNewCompositeEntities() != null){
                            for (BusinessEntityHolder holder : info.getNewCompositeEntities()){
                                if (holder instanceof CollateralAssetItem && ((CollateralAssetItem) holder).getDescription() != null 
                                        && ((CollateralAssetItem) holder).getDescription().equals(((CollateralAssetItem) targetEntity).getDescription())){
                                    foundItem = true;
                                    break;
                                }
                            }
                        }
                }
                // An item that matched nothing is dropped before any further fields are set, and
                // the new history is never stored.
                if (!foundItem){
                    // nenasel jsem polozku v modal polozkach, vypadnu
                    return;
                }
            }
            
        }

        // NOTE: Meli by se doplnit vsechny z AbstractEntity
        // NOTE: Tohle by asi bylo o fici vyresitelny pres BeanUtils..
        history.setSourceEntity(sourceEntity.getBusinessEntityDescriptorId());
        // This default transition is replaced below only for a self record that has no earlier
        // revision.
        history.setTransition(operation.getDescUniv());
        if (currentRevision != null) {
            history.setCurrentRevision(currentRevision);
        }
        // The target's most recent revision comes from the history manager, and it is set only
        // when one exists.
        Long previousRevision = getHistoryManager().getMostRecentRevisionForEntity((AuditedEntity<?>) targetEntity);
        if (previousRevision != null) {
            history.setPreviousRevision(previousRevision);
        }
        // if there no previous revision, historicaly the first state of record 
        // is ON_CREATE. But we have records nonversioned, so the alter is 
        // *WITHOUT_PREV.
        else {
            // The create variants apply only when the target has the same id as the source, as in
            // a self record. With ids 42 and 42, a non-null lastTime gives ON_CREATE_WITHOUT_PREV
            // and a null lastTime gives ON_CREATE.
            if (targetEntity != null && targetEntity instanceof BaseEntity == true && 
                    ((BaseEntity)targetEntity).getId() != null && 
                    ((BaseEntity)targetEntity).getId().equals(sourceEntity.getId())) {
                BaseEntity entity = (BaseEntity)targetEntity;
                if (entity.getLastTime() != null) {
                    // u aktiv lastTime nesetuju, to znamena ze chci jiny transition msg (aby se v history nezobrazovala hloupa hlaska)
                    history.setTransition(Operation.ON_CREATE_WITHOUT_PREV.getDescUniv());
                } else {
                    history.setTransition(Operation.ON_CREATE.getDescUniv());
                }
            }
        }

        // Target id, descriptor id and a readable description are copied only for entity targets.
        if (targetEntity != null && targetEntity instanceof BaseEntity) {
            BaseEntity entity = (BaseEntity) targetEntity;
            history.setTargetId(entity.getId());
            history.setTargetEntity(entity.getBusinessEntityDescriptorId());
            history.setTargetDescription(getDescriptionManager().getDescription((AuditedEntity<?>) entity));
        }

       
        // The put happens only if no record exists for the key, so an earlier record is never
        // replaced.
        if (targetEntity != null && targetEntity instanceof BaseEntity) {
            if (historyMap.get((BaseEntity) targetEntity) == null) {
                historyMap.put((BaseEntity) targetEntity, history);
            }
        } else {
            if (historyMap.get(sourceEntity) == null) {
                historyMap.put(sourceEntity, history);
            }
        }
    }

    /**
     * Checks the class and then each superclass up to Object, returning the first annotation found
     * or null. The argument must not be null.
     */
    private AuditedBusinessHistory getAuditedBusinessHistory(Class<? extends Object> clazz) {
        do {
            AuditedBusinessHistory auditedBusinessHistory = clazz.getAnnotation(AuditedBusinessHistory.class);
            if (auditedBusinessHistory != null) {
                return auditedBusinessHistory;
            }
            clazz = clazz.getSuperclass();

        } while (clazz != null);

        return null;
    }

    //pozn. ona tato metoda se pri kazdem flush's na kolekce indexuje hibernate pokud vubec kolekci flushuje
    private void createHistoryForManyToMany(Object aCollection, Serializable key, Operation operation) {

        // Only a non-empty PersistentSet is processed. The elements are copied into a new set
        // before the loop runs.
        if (aCollection != null //neco je dostaneme
                && aCollection instanceof PersistentSet == true //je to persistentni set
                && ((PersistentSet) aCollection).size() > 0) { //ma to prvky
			PersistentSet persistentSet = (PersistentSet) aCollection;
			// if delete then copy will be make 
			Set currentSet = Sets.newHashSet(persistentSet);
			for (Object sourceEntityOb : currentSet) {
				// Elements must be entities that also hold history, and the set's owner must be an
				// entity.
				if (sourceEntityOb instanceof BaseEntity) {
					BaseEntity sourceEntity = (BaseEntity) sourceEntityOb;
					
					if (sourceEntity instanceof BusinessHistoryHolder == true) {
					PersistentCollection persistentColl = (PersistentCollection) aCollection; // je to collection
					
					Object aEntity = persistentColl.getOwner(); //ktera patri entite
					if (aEntity != null && aEntity instanceof BaseEntity == true) {
						// Only modifications record a history on the owner side, with the element
						// as its target.
						if (operation == Operation.ON_MODIFY) {
							AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(aEntity.getClass());
							if (auditedBusinessHistory != null) {
								createHistory(auditedBusinessHistory.value(), (BaseEntity) aEntity,
										sourceEntity, operation);
							}
						}
						// The element-side record is made for every operation, with the element as
						// source and the owning entity as target.
						AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(sourceEntity.getClass());
						//pro modifikaci kolekce je standardni situace pri kazdem flush
	                    if (auditedBusinessHistory != null) {
	                    	createHistory(auditedBusinessHistory.value(), sourceEntity, aEntity, operation);
	    					}
	                	}
					}
				}
			}
		}
	}

    /*
       Kdyz vymazu polozku z kolekce, vola se tady onCollectionRemove, kdyz nastavim nove prvky tak se proste zavola flush na persistentni kolekci.
       Private nove metoda createHistoryForManyToMany
       */

    @Override
    public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
        // An element removed from a collection produces ON_DELETE element histories. In the
        // enabled branch of all three collection callbacks, the superclass method is not called.
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            super.onCollectionRemove(collection, key);
        } else {
            createHistoryForManyToMany(collection, key, Operation.ON_DELETE);
        }       
    }

    /**
     * A recreated collection is treated as a save.
     */
    @Override
    public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            super.onCollectionRecreate(collection, key);
        } else {
            createHistoryForManyToMany(collection, key, Operation.ON_SAVE);
        }
    }

    /**
     * An updated collection is treated as a modification, which also records history on the owner.
     */
    @Override
    public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
        if (QueryRewritingHistoryInterceptorController.disabled()) {
            // we are among migration records, do not create history
            super.onCollectionUpdate(collection, key);
        } else {
            createHistoryForManyToMany(collection, key, Operation.ON_MODIFY);
        }
    }

    /**
     * Each operation carries the text stored as a record's transition. The callbacks pass only
     * ON_SAVE, ON_DELETE or ON_MODIFY, and the two create variants are chosen inside
     * createHistory.
     */
    protected enum Operation {
        ON_SAVE("cscollateral/entityAddedOperationForHistory"),
        ON_DELETE("cscollateral/entityDeletedOperationForHistory"),
        ON_MODIFY("cscollateral/entityModifiedOperationForHistory"),
        ON_CREATE("cscollateral/entityCreateOperationForHistory"),
        ON_CREATE_WITHOUT_PREV("cscollateral/entityCreateWithoutPrevOperationForHistory");

        private String descUniv;

        Operation(String descUniv) {
            this.descUniv = descUniv;
        }

        public String getDescUniv() {
            return descUniv;
        }
    }

    /**
     * Null-aware equality used when detecting dirty properties. BigDecimals compare by value,
     * ignoring scale, so 2.5 equals 2.50, while every other pair falls back to equals.
     */
    private boolean equals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }

        if (o1 == null || o2 == null) {
            return false;
        }

        if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            return ((BigDecimal) o1).compareTo((BigDecimal) o2) == 0;
        }

        return o1.equals(o2);
    }

    /**
     * this make created Entity (Collateral), when is with already choose id, to perform it as not transient
     * because of the hibernate uses natural id by default.
     * We do this by this way because of the historyInterceptor. Collaterals are created with their natural ids
     * in migration, and the historyInterceptor looks for them by LastTime attribute but using of this I can't decide
     * weather is entity transient or persistent
     */
    @Override
    public Boolean isTransient(Object entity) {
    	
    	// Matching entities must also implement Identifiable and AuditedEntity, or the casts fail.
    	// For example, a matching entity with id 1001 and a null lastTime is reported transient
    	// and is inserted. Returning the superclass result otherwise lets the default decision,
    	// including null for "let Hibernate decide", stand.
    	if(
                (entity instanceof ModuleSpecificEntity || entity instanceof ModuleSpecificEntityWithGenId || 
    	     entity instanceof NonVersionedBaseEntity) && 
    	    ((Identifiable)entity).getId() != null && 
    	   ((AuditedEntity<?>)entity).getLastTime() == null){ 
    		{
    			return true;
    		}
    	} else { 
    		return super.isTransient(entity);
    	}    	
    }

}
