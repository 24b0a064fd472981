package cz.talberia.colmanejb.modeling;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.ModelingSnapshots;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.DeleteElementHandlerFactory;
import cz.talberia.colmanejb.modeling.connect.ConnectHandlerFactory;
import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    /**
     * Log entries appear under the ModelingManager interface name.
     */
    private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);

    @EJB
    private AllocationGraphConverter graphConverter;

    @EJB
    private DeleteElementHandlerFactory deleteElementHandlerFactory;

    @EJB
    private ConnectHandlerFactory connectHandlerFactory;

    @EJB
    private SystemPropertyManager systemPropertyManager;
    
    @EJB
    private ModelValidation modelValidation;
    
    @EJB
    private AllocationRunManager allocationRunManager;

    @Override
    public List<BasicLoan> getConnectedLoans(Collateral collateral, ModelingEntity modelingEntity) {
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity);
        // Elements deleted in the model are removed first, so links dropped by the model do not
        // count.
        allocationGraph.removeDeletedElements();
        Node node = allocationGraph.getNode(GraphElement.COLLATERAL.getElementId(collateral.getId()));
        List<BasicLoan> loans = Lists.newArrayList();
        // A collateral not in the graph yields an empty list. A loan reached through several edges
        // is added once per edge.
        if (node != null) {
            Iterator<Edge> edgeIterator = node.getEdgeIterator();
            while (edgeIterator.hasNext()) {
                Edge edge = edgeIterator.next();
                Node opposite = edge.getOpposite(node);
                Object attribute = opposite.getAttribute("graphElementData");
                if (attribute instanceof BasicLoan) {
                    loans.add((BasicLoan) attribute);
                }
            }
        }
        return loans;
    }

    @Override
    public boolean preConditionOfModelActivation(ModelingEntity modelingEntity) {
        AllocationGraph graph = modelingEntityToGraph(modelingEntity);
        BasicLoanManager loanManager = (BasicLoanManager) EJBHelper.getInstance().getEjb(BasicLoanManager.class);

        List<BasicLoan> basicLoans = runJPQLQuery("select rel.loan from ModelingLoanRelation rel " + "where rel.modelingEntity = ?", BasicLoan.class, modelingEntity);
        List<Collateral> collaterals = runJPQLQuery("select rel.collateral from ModelingCollateralRelation rel " + "where rel.modelingEntity = ?", Collateral.class, modelingEntity);

        long orphanedAssets = getEntityManager().createQuery("select count(rel) from ModelingAssetRelation rel " + "where rel.collateralAsset.collaterals.size = 0 and rel.modelingEntity = :model", Long.class)
            .setParameter("model", modelingEntity)
            .getSingleResult();

        // Activation requires no asset relation in this model whose asset has no collateral.
        boolean fulfillPrecondition = orphanedAssets == 0;

        // Active multi-purpose lines that are not secured in this model are exempt from the
        // virtual-loan check, and so is every loan linked under them in the graph.
        List<BasicLoan> activeMpls = Lists.newArrayList(Collections2.filter(basicLoans, new Predicate<BasicLoan>() {
            public boolean apply(BasicLoan input) {
                return input.isMultiPurposeLine() && input.isActive() && !loanManager.isSecured(input, false, modelingEntity);
            }
        }));
        
        
        List<BasicLoan> exceptions = Lists.newArrayList();
        for (BasicLoan mpl : activeMpls) {
        	Node mplNode = graph.getNode(mpl.getId(), mpl.getGraphElement());
        	
        	// get loans secured by MPL
        	if (mplNode != null) {
				for (Edge mplLoanLinkEdge : graph.getEachLoanByMPL(mplNode)) {
					BasicLoan loan = (BasicLoan) mplLoanLinkEdge.getOpposite(mplNode).getAttribute("graphElementData");
					exceptions.add(loan);
				}
        	}
        	// add the mpl itself to exceptions
        	exceptions.add(mpl);
        }
        for (BasicLoan basicLoan : basicLoans) {
        	if(exceptions.contains(basicLoan)) {
        		continue;
        	}	
        	// check only virtual loans
        	if (basicLoan.isVirtual() && !isActivatedPDBLoan(basicLoan)) {
        		fulfillPrecondition = false;
        		break;
        	}
        }

        TypedQuery<Long> markedForTerminationQ = getEntityManager().createQuery(
            "select count(id) from CollateralChangeItem where model = :model and collateral = :collateral and fieldNewValue = 'markedForTermination' and fieldName = 'state'", Long.class);
        markedForTerminationQ.setParameter("model", modelingEntity);

        // Every collateral of the model must be activated or terminated and must have no change
        // item setting its state to markedForTermination.
        if (fulfillPrecondition) {
            for (Collateral collateral : collaterals) {
                markedForTerminationQ.setParameter("collateral", collateral);
                if (!Lists.newArrayList("activated", "terminated").contains(collateral.getState()) || markedForTerminationQ.getSingleResult() > 0) {
                    fulfillPrecondition = false;
                }
            }
        }

        if (fulfillPrecondition) {
            // Native count query; the cast expects the driver to return the count as BigDecimal.
            // Any relation change item on a collateral relation of this model blocks activation.
            BigDecimal numberOfChangeItems = (BigDecimal) this.getEntityManager().createNativeQuery(
                "SELECT count(ci.ID) FROM CMS_CHANGE_ITEM ci RIGHT JOIN CMS_MODELING_ELEMENT_RELATION mer ON ci.COLLATERAL_RELATION_ID=mer.COLLATERAL_ID AND ci.MODEL_ID=mer.MODEL_ID WHERE ci.DTYPE='RelationChangeItem' AND ci.MODEL_ID=:modelId").
                setParameter("modelId", modelingEntity.getId()).getSingleResult();
            fulfillPrecondition = numberOfChangeItems.equals(BigDecimal.ZERO);
        }
        return fulfillPrecondition;
    }

	public boolean isActivatedPDBLoan(BasicLoan loan) {
		// The property is read again on each call, so once for every virtual loan checked.
		Set<String> activatedPDBProductCodes = getActivatedPDBProductCodes();
		logger.debug("Activated product codes via system properties (cscollateral, PDB, pdb_related_loans) {}", activatedPDBProductCodes);
		return activatedPDBProductCodes.contains(loan.getLogicalProductCode());
	}

	@Override
	public Set<String> getActivatedPDBProductCodes() {
		String propertyValueAsString = null;
		try {
			propertyValueAsString = systemPropertyManager.getPropertyValueAsString("cscollateral", "pdb", "PDB_RELATED_LOANS");
		} catch (SystemPropertyNotFoundException e) {
			//not found
		}
		// A missing property falls back to two built-in codes. A set value is read as a
		// comma-separated list with each entry trimmed.
		return propertyValueAsString == null ? Sets.newHashSet("1000004-503", "1000006-504")
					: Lists.newArrayList(propertyValueAsString.split(",")).stream()
						.map(String::trim)
						.collect(Collectors.toSet());
	}
    
    @Override
    public void activateModel(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // valueOf throws if the stored state is not an enum constant name. Activation happens only
        // from approved and only when the preconditions hold.
        if (modelingEntity != null && ModelingEntity.State.valueOf(modelingEntity.getState()) == ModelingEntity.State.approved && preConditionOfModelActivation(modelingEntity)) {
            // A failed allocation validation skips the run but does not stop activation.
            if (modelValidation.validateAllocationRun(modelingEntity).isValid()) {
                allocationRunManager.runAllocation(modelingEntity, ctx);
            }
            // Captured before setState so the history text shows the old state.
            String previousState = modelingEntity.getState();
            modelingEntity.setState("activated");
            modelingEntity.setStateChangeDate(new Date());

            // save may return another instance. The reassignment makes the steps below use the
            // saved one.
            modelingEntity = (ModelingEntity) this.save(modelingEntity, ctx);

            resetModeledValues(modelingEntity);
            createModelingHistory(ModelingHistory.ActionTypes.MODEL_STATUS_CHANGE, ModelingHistory.EntityTypes.MODEL, MDC.get("userName"), "The state was changed from: " + previousState + " to: "
                    + modelingEntity.getState() + " for model: " + modelingEntity.getModelName(), modelingEntity, ctx);

            // Flushes the state change and history before the snapshot is taken.
            getEntityManager().flush();
            createSnapshotByModelingEntity(modelingEntity, ctx);
        }
    }

    public <E extends AttachableToModel<?>> AllocationGraph deleteModelingElement(E modelingElement, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        return deleteElementHandlerFactory.getDeleteElementHandler(modelingElement).deleteElement(modelingElement, modelingEntity, ctx);
    }

    @Override
    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void createConnection(
        S sourceElement, T targetElement, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // The handler is chosen from the passed elements, but it receives fresh instances looked
        // up by JPA class and id.
        connectHandlerFactory.getConnectionHandler(sourceElement, targetElement).createConnection(
            (S) this.find(sourceElement.getJpaClass(), sourceElement.getId()),
            (T) this.find(targetElement.getJpaClass(), targetElement.getId()),
            modelingEntity, ctx
        );
    }

    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void createConnections(
        S sourceElement, List<T> targetElements, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

        List<T> foundList = new ArrayList<>();
        for (T t: targetElements) {
            // All targets are looked up with the first target's JPA class, and the handler is
            // chosen by the first target too. An empty list fails at get(0).
            foundList.add((T) this.find(targetElements.get(0).getJpaClass(), t.getId()));
        }
        connectHandlerFactory.getConnectionHandler(sourceElement, targetElements.get(0)).createConnections(
            (S) this.find(sourceElement.getJpaClass(), sourceElement.getId()),
            foundList, modelingEntity, ctx
        );
    }

    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void dropConnection(S sourceElement, T targetElement, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

        S source = (S) this.find(sourceElement.getJpaClass(), sourceElement.getId());
        T target = (T) this.find(targetElement.getJpaClass(), targetElement.getId());
        // Proxies are replaced by their implementations so the handler gets the concrete entity
        // classes.
        if (source instanceof HibernateProxy) {
            source = (S) (((HibernateProxy) source).getHibernateLazyInitializer().getImplementation());
        }
        if (target instanceof HibernateProxy) {
            target = (T) (((HibernateProxy) target).getHibernateLazyInitializer().getImplementation());
        }

        connectHandlerFactory.getConnectionHandler(sourceElement, targetElement).dropConnection(source, target, modelingEntity, ctx);
    }

    @Override
    public AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges) {
        return modelingEntityToGraph(m, withModifiedChanges, Sets.newHashSet());
    }

    @Override
    public AllocationGraph getModelingGraph(ModelingEntity modelingEntity) {
    	// A plain graph: no ignored changes, no modelled values applied, and no delete_enabled
    	// attributes.
    	return modelingEntityToGraph(modelingEntity, false, Sets.newHashSet(), false);
    }
    
    @Override
    public AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges, Set<Long> ignoredChanges) {
    	return modelingEntityToGraph(m, withModifiedChanges, ignoredChanges, true);
    }

    public AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges, Set<Long> ignoredChanges, boolean calculateLoanRemovability) {
        // The refresh reloads the entity from the database and drops any unflushed changes on it.
        // Only the state is read beforehand and put back, so a state set by the caller survives
        // but other pending edits do not.
        ModelingEntity modelingEntity = this.find(ModelingEntity.class, m.getId());
        // Refresh the modeling entity from the database, keeping its current state
        String modelingState = modelingEntity.getState();
        this.getCrudManager().getEntityManager().refresh(modelingEntity);
        modelingEntity.setState(modelingState);
        Set<Long> differentClusters = Sets.newHashSet();
        List<LoanChangeItem> loanChangeItems = Lists.newArrayList();

        for (ChangeItem changeItem : modelingEntity.getChangeItems()) {
            if (ignoredChanges.contains(changeItem.getId())) {
                continue;
            }
            // A change item may be a Hibernate proxy of the base type. It is unwrapped first,
            // because a proxy would fail the LoanChangeItem instanceof check below.
            if (changeItem instanceof HibernateProxy) {
                changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
            }
            if (changeItem instanceof LoanChangeItem) {
                loanChangeItems.add((LoanChangeItem) changeItem);
            }
        }

        AllocationGraph loansWithoutCluster = new AllocationGraph("loansWithoutCluster");

        for (LoanChangeItem changeItem : loanChangeItems) {
            BasicLoan basicLoan = changeItem.getLoan();

            // Loans with no allocation cluster are skipped entirely. A cluster without an id sends
            // the loan into the separate loansWithoutCluster graph. Otherwise only the cluster id
            // is collected, and duplicates collapse in the set.
            if (basicLoan.getAllocationCluster() != null) {
                basicLoan = (BasicLoan) ((CSBatchManager) EJBHelper.getInstance().getEjb(CSBatchManager.class)).getImplementation(basicLoan);
                if (basicLoan.getId() != null) {
                    // Reloads the resolved loan by id so the managed instance is used. If nothing
                    // is found, it keeps the resolved implementation.
                    BasicLoan loan = this.find(BasicLoan.class, basicLoan.getId());
                    basicLoan = loan != null ? loan : basicLoan;
                }
                Long clusterId = basicLoan.getAllocationCluster().getId();
                if (clusterId == null) {
                    loansWithoutCluster.addLoanProduct(basicLoan);
                } else if (!differentClusters.contains(clusterId)) {
                    differentClusters.add(clusterId);
                }
            }
        }

        // With no cluster ids the converter is not called, and an empty graph is used instead.
        Graph mergedClusters = differentClusters.isEmpty() ? new AllocationGraph("emptyClusters", false, false) : graphConverter.allocationClusterToGraph(differentClusters, modelingEntity);

        // Non-strict mode lets mergeIn add nodes or edges whose ids already exist without
        // throwing.
        mergedClusters.setStrict(false);

        // Shared items are signed before the merge, so nodes that come only from
        // loansWithoutCluster are not signed here.
        this.signSharedItemNodes(mergedClusters, modelingEntity.getPartner().getCluid(), modelingEntity.getPartner().getEssoGroupCluid());

        Graphs.mergeIn(mergedClusters, loansWithoutCluster);

        // This cast holds only when the converter returned an AllocationGraph, or when the empty
        // AllocationGraph above was used.
        AllocationGraph allocationGraph = (AllocationGraph) mergedClusters;

        // patch with modeling settings
        this.patchWithModel(allocationGraph, modelingEntity, ignoredChanges, differentClusters);

        // remove terminated elements
        allocationGraph.removeTerminatedElements();

        // Removability is computed after patching and after terminated elements are removed, so it
        // sees the final graph.
        if (calculateLoanRemovability) {
        	for (BasicLoan loan : allocationGraph.getLoans()) {
        		this.calculateLoanRemovability(loan, allocationGraph, modelingEntity);
        	}
        }
        if (withModifiedChanges) {
            for (BasicLoan basicLoan : allocationGraph.getLoans()) {
                this.applyModelledChanges(basicLoan);
                // The modelled values are copied onto a managed copy. The loans are loaded while
                // it is still attached, and then it is detached so a later flush does not write
                // those values. The graph keeps the original basicLoan objects.
                BasicLoan bloan = (BasicLoan) this.getCrudManager().getEntityManager().merge(basicLoan);
                Hibernate.initialize(bloan);
                if(bloan != null) {
                    Hibernate.initialize(bloan.getLoans());
                }
                this.getCrudManager().getEntityManager().detach(bloan);

            }
        }
        return allocationGraph;
    }

    public ModelingEntity findById(Long id) {
        return find(ModelingEntity.class, id);
    }

    public ModelingSnapshots getLastSnapshotByModel(ModelingEntity modelingEntity) {
        // Picks the snapshot with the latest createTime for this model.
        return (ModelingSnapshots) runJPQLQueryWithSingleResult("select s from ModelingSnapshots s where s.modelingEntity = ? and s.createTime = (select max(s.createTime) from ModelingSnapshots s where s.modelingEntity = ?)",
            ModelingSnapshots.class, modelingEntity, modelingEntity);
    }

    private void fetchLoanCollateralLinks(BasicLoan loan) {
        // Runs only for a persisted loan whose links are not loaded yet. It copies the links from
        // a fresh query with the join, and leaves the loan unchanged if that query finds nothing.
        if (loan.getId() != null && !Hibernate.isInitialized(loan.getLoanCollateralLinks())) {
            Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityId", loan.getId());
            List<Join> joins = Lists.newArrayList(new Join("loanCollateralLinks"));
            List<BasicLoan> entities = getCrudManager().findByExpression(BasicLoan.class, filter, null, params, joins, null, null, false);
            if (CollectionUtils.isNotEmpty(entities)) {
                loan.setLoanCollateralLinks(entities.get(0).getLoanCollateralLinks());
            }
        }
    }

    /**
     * Sets the "delete_enabled" attribute of the loan's node in the graph.
     */
    private void calculateLoanRemovability(BasicLoan loan, AllocationGraph allocationGraph, ModelingEntity modelingEntity) {
        Node loanNode = allocationGraph.getNode(loan.getId(), loan.getGraphElement());
        if (null == loanNode) {
            return;
        }
        // by default the loan is removable
        loanNode.setAttribute("delete_enabled", true);
        // Each later check can only clear delete_enabled, never set it back, so their order does
        // not change the result.
        if (modelingEntity.getState().equals(ModelingEntity.State.activated.name())) {
            // The loan cannot be removed from activated model
            loanNode.setAttribute("delete_enabled", false);
            return;
        }
        // For a loan whose main debtor belongs to another partner, only relation changes in this
        // model decide the result.
        if (this.haveDifferentPartners(modelingEntity, loan.getMainDebtor())) {
            Collection<RelationChangeItem> connectionChangeItems = this.getChangeItemsOfLoan(loan, modelingEntity, RelationChangeItem.class);
            if (!connectionChangeItems.isEmpty()) {
                // The loan has relation changes in this model, it cannot be removed
                loanNode.setAttribute("delete_enabled", false);
            }
            return;
        }
        if (loan.isActive()) {
            this.fetchLoanCollateralLinks(loan);
            for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
                Collateral collateral = loanCollateralLink.getCollateral();
                if (collateral.isMarkedForTermination()) {
                    // The collateral of the loan is marked for termination it
                    // cannot be removed
                    loanNode.setAttribute("delete_enabled", false);
                }
            }
            Collection<RelationChangeItem> connectionChangeItems = this.getChangeItemsOfLoan(loan, modelingEntity, RelationChangeItem.class);
            for (RelationChangeItem relationChangeItem : connectionChangeItems) {
                if (relationChangeItem.getChangeType().equals("created")) {
                    // The connection between the loan and the collateral has
                    // been established, it cannot be removed
                    loanNode.setAttribute("delete_enabled", false);
                }
                if (relationChangeItem.getChangeType().equals("deleted")) {
                    // A deleted connection blocks removal unless the model is
                    // in the created state and the change has no synchronization parent
                    if (!modelingEntity.getState().equals(ModelingEntity.State.CREATED.name()) || relationChangeItem.getSynchParentChangeItem() != null) {
                        loanNode.setAttribute("delete_enabled", false);
                    }
                }
            }
            Collection<LoanChangeItem> loanChangeItems = this.getChangeItemsOfLoan(loan, modelingEntity, LoanChangeItem.class);
            for (LoanChangeItem loanChangeItem : loanChangeItems) {
                if (loanChangeItem.getSynchParentChangeItem() != null) {
                    // The loan change has a synchronization parent, it cannot be removed
                    loanNode.setAttribute("delete_enabled", false);
                }
                if (loanIsPartOfHigherAndNotActiveModel(modelingEntity, loan)) {
                    // The loan is part of model with higher priority and that
                    // model is not activated.
                    loanNode.setAttribute("delete_enabled", false);
                }

            }
        }
        // Also applies to loans that are not active.
        if (loan.isVirtual() && loanIsPartOfHigherAndNotActiveModel(modelingEntity, loan)) {
            // The virtual loan is part of model with higher priority
            // and that model is not activated.
            loanNode.setAttribute("delete_enabled", false);
        }

    }

    private boolean haveDifferentPartners(ModelingEntity model, PartnerRole role) {
        // Treated as the same partner when the objects are equal or their ids match.
        return !(model.getPartner().equals(role.getPartner()) || model.getPartner().getId().equals(role.getPartner().getId()));
    }

    private boolean loanIsPartOfHigherAndNotActiveModel(ModelingEntity modelingEntity, BasicLoan loan) {
        // Only other models whose partner is the partner of the loan's main debtor are considered.
        List<ModelingEntity> otherModelings = this.getCrudManager().runJPQLQuery(
            "select rel.modelingEntity from ModelingLoanRelation rel " + "where rel.loan = ? and rel.modelingEntity != ? and rel.modelingEntity.partner = rel.loan.mainDebtor.partner",
            ModelingEntity.class, loan, modelingEntity);
        ModelingEntity.State thisModelsState = ModelingEntity.State.valueOf(modelingEntity.getState());

        // Loan is part of higher model (that model has higher state priority)
        // and the model are not activated.
        for (ModelingEntity otherModeling : otherModelings) {
            ModelingEntity.State otherModelsState = ModelingEntity.State.valueOf(otherModeling.getState());

            // Priority is the declaration order of ModelingEntity.State. A later constant that is
            // not activated blocks removal.
            if (otherModelsState != ModelingEntity.State.activated && otherModelsState.ordinal() > thisModelsState.ordinal()) {
                return true;
            }
        }
        return false;
    }

    private <T extends ChangeItem> Collection<T> getChangeItemsOfLoan(BasicLoan loan, ModelingEntity modelingEntity, Class<T> clazz) {
        // Filters the model's loaded change items in memory. An MPL change item matches when the
        // loan is either its child loan or its MPL.
        return modelingEntity.getChangeItems().stream().filter(clazz::isInstance).map(clazz::cast)
            .filter(item ->
                (item instanceof LoanChangeItem && ((LoanChangeItem) item).getLoan().equals(loan))
                    || (item instanceof LoanMplChangeItem && ((LoanMplChangeItem) item).getChildLoan().equals(loan))
                    || (item instanceof LoanMplChangeItem && ((LoanMplChangeItem) item).getMpl().equals(loan))
                    || (item instanceof RelationChangeItem && ((RelationChangeItem) item).getBasicLoan().equals(loan))
            )
            .collect(Collectors.toList());
    }

    
}
