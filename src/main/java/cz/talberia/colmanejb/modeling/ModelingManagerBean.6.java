package cz.talberia.colmanejb.modeling;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.util.RateHelper;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.util.EJBHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Table;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Manager for {@link ModelingEntity Modeling}
 */
@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    @EJB 
    private CollateralManager collateralManager;
    @EJB
    private CollateralAssetManager collateralAssetManager;
    @EJB
    private PropertyCertificateManager propertyCertificateManager;

    @Override
    /**
     * Merges and extends graphs of {@link ModelingEntity}s
     */
    public AllocationGraph mergeAndExtendModelingsGraph(Set<ModelingEntity> modelingEntityList, ModelsToExtendedGraphCacheImpl cache, ModelingEntity.State approvalLevel) {
        AllocationGraph graph = new AllocationGraph("merged");
        for (ModelingEntity modelingEntity : modelingEntityList) {

            // nejdriv zkusime vytahnout z cache
            AllocationGraph extended = cache.get(modelingEntity);
            // On a cache miss, deleted elements are removed both before and after extension, so
            // extension never works from deleted elements and never reintroduces them.
            if (extended == null) {
                // 1 vytahnout zpravy pro model a naimportovat je do AllocGraph
                AllocationGraph g = modelingEntityToGraph(modelingEntity, false);

                // odstranime elementy, ktere jsou oznacene jako smazane
                g.removeDeletedElements(false);

                // 2 rozsireni Allocation grafu
                extended = extend(g, modelingEntity, approvalLevel);

                // odstranni elementy ktere jsou oznacene jako smazane
                extended.removeDeletedElements(false);

                // uloz do cache
                cache.put(extended.getModelingEntitiesWhichCreatedTheGraph(), extended);
            }
            Graphs.mergeIn(graph, extended);
            // The merged graph's set of creating entities is created on the first merge and then
            // holds the union from every merged graph.
            if (graph.getModelingEntitiesWhichCreatedTheGraph() == null) {
                graph.setModelingEntitiesWhichCreatedTheGraph(new HashSet<>());
            }
            graph.getModelingEntitiesWhichCreatedTheGraph().addAll(extended.getModelingEntitiesWhichCreatedTheGraph());
        }
        return graph;
    }

    @Override
    public Map<Long, List<RelationChangeItem>> getDeletedRCIsByloansAndModels(Collection<BasicLoan> loans, Collection<ModelingEntity> modelingEntityList) {
        Map<Long, List<RelationChangeItem>> result = Maps.newHashMap();
        // An empty IN list would not form a valid query, so empty or null input returns an empty
        // map.
        if (modelingEntityList == null || loans == null || modelingEntityList.isEmpty() || loans.isEmpty()) {
            return result;
        }
        TypedQuery<RelationChangeItem> query = this.getEntityManager().createQuery("select rchi from RelationChangeItem rchi left join fetch rchi.collateral "
                + "where rchi.changeType = :changeType "
                + "and rchi.basicLoan in :loans "
                + "and rchi.model in :models", RelationChangeItem.class);
        query.setParameter("changeType", "deleted");
        query.setParameter("loans", Sets.newHashSet(loans));
        query.setParameter("models", Sets.newHashSet(modelingEntityList));
        
        List<RelationChangeItem> relationChangeItems;
        Long loanId;
        // Results are grouped by loan id. Loans with no deleted change items get no key.
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            loanId = relationChangeItem.getBasicLoan().getId();
            relationChangeItems = result.get(loanId);
            if(relationChangeItems == null) {
                relationChangeItems = new ArrayList<>();
                result.put(loanId, relationChangeItems);
            }
            relationChangeItems.add(relationChangeItem);
        }
        return result;
    }


    private boolean hasCollateralWithRelationChangeItem(CollateralAsset asset) {
        boolean has = false;
        // The asset is reloaded, and only activated or preactivated collaterals are checked. The
        // result is true as soon as one change item belongs to a modeling that is not "activated".
        for (Collateral collateral : find(CollateralAsset.class, asset.getId()).getCollaterals()) {
            if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                if (!collateral.getRelationChangeItems().isEmpty()) {
                    for (RelationChangeItem rci : collateral.getRelationChangeItems()) {
                        if (!"activated".equals(rci.getModel().getState())) {
                            has = true;
                            break;
                        }
                    }
                }

            }
            if (has) break;
        }
        return has;
    }

    private CollateralAsset.AssetStateInModelingsEnum getAssetStateInModelings(CollateralAsset asset) {

        // Only "modeled" assets get a modeling category. The release check runs before the change
        // check.
        if(asset.getState().equals("modeled")) {
            if (hasCollateralWithRelationChangeItem(asset) && collateralAssetManager.hasAssetNonMarkedForTerminationCollateral(asset)) {
                // A model state not listed here leaves the if chain without checking the approval
                // state, so the result is EXISTING.
                switch (collateralAssetManager.getHighestModelStateConnectedToModification(asset, true)) {
                    case CREATED: return CollateralAsset.AssetStateInModelingsEnum.RELEASE_PROPOSAL;
                    case proposed: return CollateralAsset.AssetStateInModelingsEnum.RELEASE_FOR_APPROVAL;
                    case approved: return CollateralAsset.AssetStateInModelingsEnum.RELEASE_APPROVED;
                }

            // kategorie zmeny vyplyva z nejvyssiho stavu modelovani spojeneho se zmenou assetu
            } else if (hasCollateralWithRelationChangeItem(asset) && collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(asset)){
                switch (collateralAssetManager.getHighestModelStateConnectedToModification(asset, false)) {
                    case CREATED: return CollateralAsset.AssetStateInModelingsEnum.CHANGE_PROPOSAL;
                    case proposed: return CollateralAsset.AssetStateInModelingsEnum.CHANGE_FOR_APPROVAL;
                    case approved: return CollateralAsset.AssetStateInModelingsEnum.CHANGE_APPROVED;

                }
            } else if ("new".equals(asset.getApprovalState())) {
                return CollateralAsset.AssetStateInModelingsEnum.NEW_PROPOSAL;
            } else if ("proposed".equals(asset.getApprovalState())) {
                return CollateralAsset.AssetStateInModelingsEnum.NEW_FOR_APPROVAL;
            } else if ("approved".equals(asset.getApprovalState())) {
                return CollateralAsset.AssetStateInModelingsEnum.NEW_APPROVED;
            }
        }

        return CollateralAsset.AssetStateInModelingsEnum.EXISTING;
    };

    @Override
    public <E extends BaseEntity> E getLatestAllocationResultFromCos(BaseEntity entity, Collection<ModelingEntity> modelingEntities, Class<E> allocationResultClass) {
    	// If none of the given modelings has a result, this falls back to the latest result made
    	// outside any modeling.
    	E latestAllocationResult = getLatestAllocationResult(entity, modelingEntities, allocationResultClass);
    	if (latestAllocationResult == null) {
    		latestAllocationResult = getLatestAllocationResult(entity, null, allocationResultClass);
    	}
    	return latestAllocationResult;
    }
    
    @Override
	public <E extends BaseEntity> E getLatestAllocationResult(BaseEntity entity, Collection<ModelingEntity> modelingEntities, Class<E> allocationResultClass) {

        List<String> modelParams = null;
        if (modelingEntities != null && !modelingEntities.isEmpty()) {
            // One "?" per modeling entity. For three models the IN list becomes "? , ? , ?".
            modelParams = Lists.newArrayList(modelingEntities).stream().map(input -> "?").collect(Collectors.toList());
        }

        List<Long> modelIds = null;
        if (modelingEntities != null && !modelingEntities.isEmpty()) {
            modelIds = Lists.newArrayList(modelingEntities).stream().map(AbstractBaseEntity::getId).collect(Collectors.toList());
        }


        List<Object> params = new ArrayList<>();
        params.add(entity.getId());
        if (modelIds != null) {
            params.addAll(modelIds);
        }
        // Parameters are positional, so this order must match the SQL text: entity id, then one id
        // per model placeholder, then 1 for "rn = ?". With two models the list is [entityId, m1,
        // m2, 1].
        params.add(1L);

		StringBuilder sql = new StringBuilder(" SELECT ID FROM ");
        sql.append(" ( ");
        // Results are numbered newest first by their run's create time, and "rn = ?" bound to 1
        // keeps only the latest one.
        sql.append(" SELECT ar.id, row_number() OVER (ORDER BY r.create_time DESC) as rn ");
        // The table names come from the classes' @Table annotations, so allocationResultClass must
        // carry one.
        sql.append(" FROM ").append(allocationResultClass.getAnnotation(Table.class).name()).append(" ar ");
        sql.append(" LEFT JOIN ");
        sql.append(AllocationRun.class.getAnnotation(Table.class).name()).append(" r ");
        sql.append(" ON r.id = ar.ALLOCATION_RUN_ID");
        sql.append(" WHERE ");

		if (allocationResultClass.equals(LoanAllocationResult.class)) {
			sql.append(" ar.loan_id = ? ");
		} else if (allocationResultClass.equals(CollateralAllocationResult.class)) {
			sql.append(" ar.collateral_id = ? ");
		} else if (allocationResultClass.equals(AssetAllocationResult.class)) {
			sql.append(" ar.collateral_asset_id = ? ");
		} 

        sql.append(" AND ar.modeling_entity_id ");
        // Only a null collection yields "is null", which selects results made outside any
        // modeling.
        if (modelingEntities == null) {
            sql.append(" is null ");
        } else {
            sql.append(" in ( ");
            sql.append(StringUtils.join(modelParams, " , "));
            sql.append(" ) ");
        }
        sql.append(" ) ");
        sql.append(" WHERE ");
        sql.append(" rn = ? ");

        List result = runSQLQuery(sql.toString(), params.toArray());
        if (!result.isEmpty()) {
            // The ID column is read back as a BigDecimal and converted to a long before the entity
            // is loaded.
            return find(allocationResultClass, ((BigDecimal) result.get(0)).longValue());
        }
        return null;
    }

    public Map<String, Integer> getCurrenciesWithCustomScale() {
    	return RateHelper.getInstance().getCurrenciesWithCustomScale();
    }

    public Partner getPartner(HasPartner haspartner) {
    	BaseEntity baseEntity;
    	// The proxy is unwrapped so the ModelingEntity type check sees the real class.
    	if (haspartner instanceof HibernateProxy) {
    		baseEntity = (BaseEntity)((HibernateProxy)((BaseEntity)haspartner)).getHibernateLazyInitializer().getImplementation();
    	} else {
    		baseEntity = (BaseEntity)haspartner;
    	}
    	Partner partner;
    	// A modeling entity is reloaded and its partner returned. Any other input must itself be a
    	// Partner or the cast fails.
    	if (baseEntity instanceof ModelingEntity) {
    		partner = find(ModelingEntity.class, baseEntity.getId()).getPartner();
    		if (partner instanceof HibernateProxy) {
    			partner = (Partner)((HibernateProxy)partner).getHibernateLazyInitializer().getImplementation();
    		}
    	} else {
    		partner = (Partner) baseEntity;
    		if (partner instanceof HibernateProxy) {
    			partner = (Partner)((HibernateProxy)partner).getHibernateLazyInitializer().getImplementation();
    		}
    	}
    	return partner;
    }

    public BaseEntity getOriginalObject(BaseEntity entity) {
    	if (entity instanceof HibernateProxy) {
    		return (BaseEntity)((HibernateProxy)((BaseEntity)entity)).getHibernateLazyInitializer().getImplementation();
    	}
    	return (BaseEntity) entity;
    }

    /**
     * Removes elements from {@code modelingEntity} which are not referred to by another modeling.
     * <ul>
     *     <li>removes virtual loans (with their collateral links) which aren't in another modeling</li>
     *     <li>removes modeled assets without activated, preactivated or terminated collaterals which aren't in another modeling</li>
     *     <li>removes modeled collaterals which aren't in another modeling</li>
     * </ul>
     *
     * @param modelingEntity - modeling entity to clean
     * @param ctx            - execution context
     */
	public void removeNotReferredElements(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        removeNotReferredElements(modelingEntity.getId(), modelingEntityToGraph(modelingEntity, false), ctx);
    }
	
	@Override
    public void removeNotReferredElements(Long modelingId, AllocationGraph graph, MethodExecutionContext ctx) {
		
		TypedQuery<Long> loanQuery = this.getEntityManager().createQuery("select count(distinct m.modelingEntity.id) from ModelingLoanRelation m where m.modelingEntity.id != :modelId and m.loan.id = :loanId", Long.class);
		TypedQuery<Long> assetQuery = this.getEntityManager().createQuery("select count(distinct m.modelingEntity.id) from ModelingAssetRelation m where m.modelingEntity.id != :modelId and  m.collateralAsset.id = :assetId", Long.class);
		TypedQuery<Long> collateralQuery = this.getEntityManager().createQuery("select count(distinct m.modelingEntity.id) from ModelingCollateralRelation m where m.modelingEntity.id != :modelId and m.collateral.id = :collateralId", Long.class);

		// Each query is built once and its model id is bound once. Only the element id is rebound
		// per element.
		loanQuery.setParameter("modelId", modelingId);
		assetQuery.setParameter("modelId", modelingId);
		collateralQuery.setParameter("modelId", modelingId);

		// Phases run in order: virtual loans, then modeled assets, then modeled collaterals. Each
		// deletes only elements no other modeling references.
		for (BasicLoan loan : graph.getLoans()) {
			loan = find(BasicLoan.class, loan.getId());
			if (loan.isVirtual()) {
				loanQuery.setParameter("loanId", loan.getId());
				// A count above zero means some other modeling references this element, so it is
				// kept.
				boolean referredByAnotherModel = loanQuery.getSingleResult() > 0;
				if (!referredByAnotherModel) {
					for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
						loanCollateralLink = find(LoanCollateralLink.class, loanCollateralLink.getId());
						// Each link is detached from the loan before it is deleted, and the loan
						// is deleted only after all its links.
						loanCollateralLink.setLoan(null);
						getCrudManager().delete(loanCollateralLink, ctx);
					}

					delete(loan, ctx);
					graph.removeNode(graph.getNode(loan.getId(), loan.getGraphElement()));
				}
			}
		}
		
		// Loan deletions are flushed before the asset phase so that its queries see them.
		getEntityManager().flush();
		
		//assety
		List<CollateralAsset> assets = graph.getAssets();
		// Assets collected here are skipped later in the loop and have their graph nodes removed
		// after it.
		List<CollateralAsset> alreadyRemoved = Lists.newArrayList();
		for (CollateralAsset asset : assets) {
			if (!alreadyRemoved.contains(asset) && "modeled".equals(asset.getState()) && !collateralAssetManager.hasCollateralWithStates(asset, new String[] { "activated", "preactivated", "terminated" })) {
				assetQuery.setParameter("assetId", asset.getId());
				boolean referredByAnotherModel = assetQuery.getSingleResult() > 0;
				if (!referredByAnotherModel) {
					// Descendants of the asset are collected before it is deleted, so they are not
					// processed again as separate assets.
					collectChildAssets(alreadyRemoved, asset);

					
					for (Collateral collateral : collateralAssetManager.findCollateralsForAsset(asset)) {
						List<Document> documents = collateralManager.getCollateralDocuments(collateral.getId());
						for (Document document : documents) {
							document.getCollaterals().remove(collateral);
							// A document is unlinked only once this collateral was its last one.
							// Documents still tied to other collaterals are left alone.
							if (document.getCollaterals().size() != 0) {
								continue;
							}
							if (document instanceof InternalDocument) {
								InternalDocument internalDocument = (InternalDocument) document;
								if (internalDocument.getElnnv() != null) {
									// The ELNNV link is cleared on both sides so neither entity
									// keeps a reference to the other.
									internalDocument.getElnnv().setInternalDocument(null);
									internalDocument.setElnnv(null);
								}
								((CSDocumentManager) EJBHelper.getInstance().getEjb(CSDocumentManager.class)).removePrnSignatures((InternalDocument)document, ctx);
								for (PrnRealEstatePledgeContainer container : internalDocument.getPrnRealEstatePledgeContainers()) {
									// Pledge containers of an internal document are detached,
									// while those of an ELNNV below are deleted.
									container.setDocument(null);
								}
								((InternalDocument) document).getPrnRealEstatePledgeContainers().clear();
							} else if (document instanceof ELNNV) {
								ELNNV elnnv = (ELNNV) document;
								if(elnnv.getInternalDocument() != null) {
									elnnv.getInternalDocument().setElnnv(null);
									elnnv.setInternalDocument(null);
								}
								for (PrnRealEstatePledgeContainer container : ((ELNNV) document).getPrnRealEstatePledgeContainers()) {
									getCrudManager().delete(container, ctx);
								}
								((ELNNV) document).getPrnRealEstatePledgeContainers().clear();
							}
						}
					}
					CollateralAsset assetInitialized = asset;
					// The proxy is unwrapped so the FunctionalUnit type check sees the real class.
					if (assetInitialized instanceof HibernateProxy) {
						assetInitialized = (CollateralAsset) ((HibernateProxy) assetInitialized).getHibernateLazyInitializer().getImplementation();
					}
					if (assetInitialized instanceof FunctionalUnit) {
						List<PropertyCertificate> propertyCertificates = null;
						// An uninitialized certificate collection is loaded by query. An
						// initialized one is copied, so deleting certificates does not change the
						// collection being iterated.
						if (!Hibernate.isInitialized(((FunctionalUnit) assetInitialized).getPropertyCertificates())) {
							String jpql = "select fu.propertyCertificates from FunctionalUnit fu where fu.id = ?";
							propertyCertificates = runJPQLQuery(jpql, new Object[] { assetInitialized.getId() });
						} else {
							propertyCertificates = new ArrayList<>(((FunctionalUnit) assetInitialized).getPropertyCertificates());
						}
						for (PropertyCertificate propertyCertificate : propertyCertificates) {
							propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, ctx);
						}
					}
					if (!Hibernate.isInitialized(asset.getCollateralAsset())) {
						asset = collateralAssetManager.fetchChildAssets(assetInitialized);
					}

					// Child assets, documents and collateral documents are cleared before the
					// asset is deleted.
					asset.getCollateralAsset().clear();
					asset.getDocuments().clear();

					for (Collateral coll : asset.getCollaterals()) {
						coll.getDocuments().clear();
					}

					collateralAssetManager.delete(asset, ctx);
					alreadyRemoved.add(asset);
					// Flushing after each asset lets the next asset's queries and state checks see
					// this deletion.
					getEntityManager().flush();
				}
			}
		}

		for (CollateralAsset collateralAsset : alreadyRemoved) {
			Node node = graph.getNode(collateralAsset.getId(), collateralAsset.getGraphElement());
			// Descendant assets and their collaterals may not be nodes of this graph, so a missing
			// node is skipped.
			if (node != null) {
				graph.removeNode(node);
			}
			for (Collateral collateral : collateralAssetManager.findCollateralsForAsset(collateralAsset)) {
				Node cNode = graph.getNode(collateral.getId(), collateral.getGraphElement());
				if (cNode != null) {
					graph.removeNode(cNode);
				}
			}
		}

		getEntityManager().flush();

		//vazby
		for (Collateral collateral : graph.getCollaterals()) {
			if ("modeled".equals(collateral.getState())){
				
				// The collateral is reloaded. A null result means it no longer exists and is
				// skipped.
				collateral = (Collateral) collateralManager.find(Collateral.class, collateral.getId());
				
				if (collateral != null) {
					
					collateralQuery.setParameter("collateralId", collateral.getId());
					boolean referredByAnotherModel = collateralQuery.getSingleResult() > 0;
					if (!referredByAnotherModel) {
						List<Document> documents = collateralManager.getCollateralDocuments(collateral.getId());
						for (Document document : documents) {
							document.getCollaterals().remove(collateral);
							// The contains check skips documents that are no longer managed, so
							// each document is deleted at most once.
							if (document.getCollaterals().size() == 0 && getCrudManager().getEntityManager().contains(document)) {
								if(document instanceof  InternalDocument) {
									((CSDocumentManager) EJBHelper.getInstance().getEjb(CSDocumentManager.class)).removePrnSignatures((InternalDocument)document, ctx);
									((InternalDocument)document).getPrnRealEstatePledgeContainers().clear();
									((InternalDocument)document).setElnnv(null);
								}
								getCrudManager().delete(document, ctx);
							}
						}
						collateral.getDocuments().clear();
						collateral.getMainDocuments().clear();
						getCrudManager().delete(collateral, ctx);
						graph.removeNode(graph.getNode(collateral.getId(), collateral.getGraphElement()));
						// The collateral is also removed from its asset's in-memory collection to
						// keep that side consistent.
						collateral.getCollateralAsset().getCollaterals().remove(collateral);
					}
				}
			}
		}
		getEntityManager().flush();
	}

    private void collectChildAssets(Collection<CollateralAsset> childAssets, CollateralAsset asset) {
        // A lazy child collection is fetched first. Descendants are added depth-first, each before
        // its parent child.
        if (!Hibernate.isInitialized(asset.getCollateralAsset())) {
            asset = collateralAssetManager.fetchChildAssets(asset);
        }
        for (CollateralAsset collateralAsset : asset.getCollateralAsset()) {
            collectChildAssets(childAssets, collateralAsset);
            childAssets.add(collateralAsset);
        }
    }
}
