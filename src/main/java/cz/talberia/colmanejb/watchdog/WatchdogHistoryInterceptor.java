/*
 * Restricts the history recording of HistoryInterceptor to watchdog source and target pairs and
 * keeps at most one history record per target in the inherited dirtyObjects map, which is keyed by
 * source entity. createHistory skips deleted sources and unsupported pairs. For a target already
 * recorded, it reuses that history and only changes the transition when an ON_DELETE arrives.
 * Otherwise it fills a new history with source, transition, revision numbers and target details.
 * CollateralAssetItem targets are recorded only when the current transition context lists them as
 * modified, or as new with the same description.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.history.HistoryInterceptor;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.model.RevisionInfo;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.BeanUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see HistoryInterceptor
 *
 */
public class WatchdogHistoryInterceptor extends HistoryInterceptor {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(WatchdogHistoryInterceptor.class);

    @Override
    protected void createHistory(Class<? extends BusinessHistoryInterface> businessHistoryClass,BaseEntity sourceEntity,Object targetEntity,Operation operation)  {

		if(logger.isDebugEnabled()) {
			logger.debug("Source entity: "+sourceEntity);
			logger.debug("Target entity: "+targetEntity);
			logger.debug("Operation: "+operation);
		}

		// Boolean.TRUE.equals treats a null deleted flag as not deleted.
		if(Boolean.TRUE.equals(sourceEntity.isDeleted())) {
			//operace nad smazanou entitou se do historie nezapisuji
			if(logger.isDebugEnabled()) {
				logger.debug("Delete operation of "+sourceEntity+" not logged into history.");
			}
			return;
		}

		// Supported pairs: Collateral to Collateral or TaskNotification, Collateral to
		// LoanCollateralLink only on save, and FunctionalUnit to ThirdPartyPledge or
		// TaskNotification.
		boolean supported = false;
		if(sourceEntity instanceof Collateral) {
			if(targetEntity instanceof Collateral) {
				supported = true;
			} else if (targetEntity instanceof LoanCollateralLink) {
				if(Operation.ON_SAVE.equals(operation)) {
					supported = true;
				}
			}
			else if (targetEntity instanceof TaskNotification){
				supported = true;
			}
		} else if (sourceEntity instanceof FunctionalUnit) {
			if(targetEntity instanceof ThirdPartyPledge) {
				supported = true;
			}
			else if (targetEntity instanceof TaskNotification){
				supported = true;
			}
		}

		if(!supported) {
			if(logger.isDebugEnabled()) {
				logger.debug("Event not supported by Watchdog History!");
			}
			return;
		}

		// The revision is read only for audited targets. Envers getCurrentRevision with true
		// persists the revision entity if it does not exist yet.
		Long currentRevision = null;
		if(targetEntity instanceof AuditedEntity) {
			AuditReader reader = AuditReaderFactory.get(getCrudManager().getEntityManager());
			RevisionInfo revInfo = reader.getCurrentRevision(RevisionInfo.class, true);
			currentRevision = revInfo != null? Long.valueOf(revInfo.getId()): null;
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Current revision: "+currentRevision);
		}

		//Pro jeden target object chceme stejné history entity v případě, kdy se mění více položek v jednom razu v jedné revizi.
		Map<BaseEntity,BusinessHistoryInterface<?>> historyMap = dirtyObjects.get(sourceEntity);
		BusinessHistoryInterface history = null;
		// The first event for a source creates its map and a new history. Later events look up the
		// key used when storing: the target, or the source when the target is null.
		if(historyMap == null) {
			historyMap = new HashMap<>();
			dirtyObjects.put((BusinessHistoryHolder)sourceEntity,historyMap);
			history = ((BusinessHistoryInterface<?>)BeanUtils.instantiate(businessHistoryClass));
		}
		else {
			if(targetEntity != null)
				history = historyMap.get(targetEntity);
			else
				history = historyMap.get(sourceEntity);

			// Later events for the same target keep the first history, and only ON_DELETE
			// overwrites its transition.
			if(history != null) {
				if(operation == Operation.ON_DELETE) {
					//Overwrite transition with ON_DELETE
					history.setTransition(operation.getDescUniv());
				}
				return;
			}

			history = (BusinessHistoryInterface<?>)BeanUtils.instantiate(businessHistoryClass);
		}

		EntityUtil.setBaseFields((AuditedEntity)history);
		history.setEntity(sourceEntity);

		if(history instanceof AuditedEntity)
			((AuditedEntity)history).setCreateTime(new Date());

		//CollateralAssetItem se do historie zapisuje jen pokud je mezi zmenenymi nebo novymi entitami aktualni transition
		if (targetEntity instanceof CollateralAssetItem
				&& MethodExecutionContextTreadLocal.get().getTransitionExecutionContext() != null) {
			boolean foundItem = false;
			for (AssociationModificationInfo info : MethodExecutionContextTreadLocal.get()
					.getTransitionExecutionContext().getAssociationModificationInfo()) {
				for (BusinessEntityHolder holder : info.getModifiedCompositeEntities()) {
					if (holder.getId().equals(((CollateralAssetItem) targetEntity).getId())) {
						foundItem = true;
						break;
					}
				}
				for (BusinessEntityHolder holder : info.getNewCompositeEntities()) {
					if (holder instanceof CollateralAssetItem) {
						if (((CollateralAssetItem) holder).getDescription() == null)
							continue;
						if (((CollateralAssetItem) holder).getDescription().equals(((CollateralAssetItem) targetEntity).getDescription())) {
							foundItem = true;
							break;
						}
					}
				}
			}
			if (!foundItem) {
				return;
			}
		}

		history.setSourceEntity(sourceEntity.getBusinessEntityDescriptorId());
		history.setTransition(operation.getDescUniv());
		Long previousRevision = getHistoryManager()
				.getMostRecentRevisionForEntity((AuditedEntity) targetEntity);

		if(logger.isDebugEnabled()) {
			logger.debug("Previous revision: "+previousRevision);
		}

		// The current revision is stored unless this is ON_MODIFY with a known previous revision.
		// Example: ON_MODIFY with previous 41 and current 42 stores only 41, while ON_SAVE stores
		// both.
		if(currentRevision != null
				&& (!Operation.ON_MODIFY.equals(operation) || previousRevision == null)) {
			history.setCurrentRevision(currentRevision);
		}
		// With no previous revision and a target that is the source itself by id, a set lastTime
		// marks an already existing entity, so the transition becomes ON_CREATE_WITHOUT_PREV
		// instead of ON_CREATE.
		if(previousRevision != null) {
			history.setPreviousRevision(previousRevision);
		}else if(targetEntity != null
				&& (targetEntity instanceof BaseEntity)
				&& ((BaseEntity)targetEntity).getId() != null
				&& ((BaseEntity)targetEntity).getId().equals(sourceEntity.getId())) {
			BaseEntity entity = (BaseEntity)targetEntity;
			if(entity.getLastTime() != null) {
				//původně existující entita
				history.setTransition(Operation.ON_CREATE_WITHOUT_PREV.getDescUniv());
			}
			else {
				//aktualne vytvarena entita
				history.setTransition(Operation.ON_CREATE.getDescUniv());
			}
		}

		if(targetEntity != null && (targetEntity instanceof BaseEntity)) {
			BaseEntity entity = (BaseEntity)targetEntity;
			history.setTargetId(entity.getId());
			history.setTargetEntity(entity.getBusinessEntityDescriptorId());
			history.setTargetDescription(getDescriptionManager().getDescription((AuditedEntity)entity));
		}

		// The history is stored only if the key has none yet, so the first history recorded for a
		// target wins.
		if(targetEntity != null && (targetEntity instanceof BaseEntity)) {
			if(historyMap.get((BaseEntity)targetEntity) == null)
				historyMap.put((BaseEntity)targetEntity, history);
		}
		else if(historyMap.get(sourceEntity) == null)
			historyMap.put(sourceEntity,history);

    }

}
