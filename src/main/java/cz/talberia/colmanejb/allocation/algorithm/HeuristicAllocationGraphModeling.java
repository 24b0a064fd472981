/*
 * Builds the allocation graph for a modeled scenario from a cached graph of the modeling entity,
 * stamping results with that entity. The converter from createConverter copies asset, loan and
 * multi-purpose-line nodes, collateral links and credit-line edges from the cached
 * AllocationGraph, and the overridden addNode and addEdge methods set the modeling entity on each
 * result they create. The find override applies modelled changes to loans and registers them for
 * detaching. startedFrom is assigned only inside convertToGraph, and init reads it after
 * super.init(), so the conversion must have run by then.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.ChildLoansProvider;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.modeling.EntityDetachContext;
import cz.talberia.colmanejb.modeling.update.ModelingChildLoansProvider;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Allokacny graf pre zamodelovane allokacie - je skoro rovnaky ako bezne allokacne grafy
 *
 */
public class HeuristicAllocationGraphModeling extends HeuristicAlgorithmGraph {

    /**
     * Looked up eagerly when the object is built, unlike the CrudManager and ChangeItemManager,
     * which are fetched lazily by their getters.
     */
    private ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);

    private CrudManager crudManager;
    private ChangeItemManager changeItemManager;
    private ModelingEntity startedFrom;
    private EntityDetachContext detachContext;
    private Map<Class<?>, Set<Long>> elementsToSave;
    private ModelsToExtendedGraphCacheImpl cache;
    private static final Logger LOGGER = LoggerFactory
            .getLogger(HeuristicAllocationGraphModeling.class);

    private Set<ModelingEntity> relatedModelings;

    /**
     * The modeling entity goes only to the superclass here; startedFrom stays null until
     * convertToGraph assigns it.
     */
    public HeuristicAllocationGraphModeling(EntityDetachContext detachContext, ModelingEntity modelingEntity, AllocationRun allocationRun, ModelsToExtendedGraphCacheImpl cache, MethodExecutionContext ctx) {
        super(modelingEntity, allocationRun, ctx, null);
        this.detachContext = detachContext;
        this.cache = cache;
    }

    @Override
    public Set<AllocationResult> init() {
        super.init();
        // Collects, per entity class, the ids of all elements of the modeling entity the
        // conversion started from.
        elementsToSave = modelingManager.getAllElements(startedFrom);
        return newActualResults;
    }

    @Override
    protected GraphConverter createConverter() {
        return new GraphConverter<ModelingEntity>() {

            @SuppressWarnings("unchecked")
            @Override
            public HeuristicAllocationGraphModeling convertToGraph(ModelingEntity modelingEntity) {
                // Stored first because the addNode and addEdge overrides called below read
                // startedFrom to stamp each new result.
                HeuristicAllocationGraphModeling.this.startedFrom = modelingEntity;
                AllocationGraph graph = cache.get(startedFrom);
                // Each node's "graphElementData" attribute in the cached graph holds the domain
                // entity, which is re-added here as a node of this graph.
                for (Node assetNode : graph.getEachNode(GraphElement.ASSET)) {
                    CollateralAsset asset = assetNode.getAttribute("graphElementData");
                    addNode(asset);
                }
                for (Node loanNode : graph.getEachNode(GraphElement.LOAN)) {
                    BasicLoan loan = (BasicLoan) loanNode.getAttribute("graphElementData");
                    addNode(loan, true);

                    // Detached after being added, so later changes to the loan object are no
                    // longer synchronized by the entity manager.
                    getCrudManager().getEntityManager().detach(loan);
                }
                for (Node mplNode : graph.getEachNode(GraphElement.MPL)) {
                    BasicLoan loan = (BasicLoan) mplNode.getAttribute("graphElementData");
                    // Multi-purpose lines also get a child-loan provider built from the change
                    // items of this modeling entity.
                    addNode(loan, true, new ModelingChildLoansProvider(getChangeItemManager(), modelingEntity));

                    getCrudManager().getEntityManager().detach(loan);
                }
                // A link edge can have the collateral on either end; the other end's id is used to
                // find the loan node already added above.
                for (Edge edge : graph.getEachLoanCollateralLinkEdge()) {
                    Object data0 = edge.getNode0().getAttribute("graphElementData");
                    Object data1 = edge.getNode1().getAttribute("graphElementData");
                    Collateral collateral = null;
                    if (data0 instanceof Collateral) {
                        collateral = (Collateral) data0;

                        // Links whose asset is terminated or whose collateral is marked for
                        // termination get no edge, but they still reach the collateral result
                        // handling below.
                        if (!collateral.getCollateralAsset().isTerminated() && !collateral.isMarkedForTermination()) {
                            addEdge(getNode(edge.getNode1().getId()), addNode(collateral.getCollateralAsset()), collateral);
                        }
                    } else {
                        collateral = (Collateral) data1;
                        // The collateral from node1 is unproxied before its asset and flags are
                        // read.
                        collateral = EntityUtil.unproxy(collateral);

                        if (!collateral.getCollateralAsset().isTerminated() && !collateral.isMarkedForTermination()) {
                            addEdge(getNode(edge.getNode0().getId()), addNode(collateral.getCollateralAsset()), collateral);
                        }
                    }
                    // Results are keyed by collateral id, so a collateral shared by several loans
                    // gets one result; later links only restamp its modeling entity.
                    CollateralAllocationResult car = collateralAllocationResults.get(collateral.getId());
                    if (car == null) {
                        car = getCollateralAllocationResult(collateral);
                        car.setAllocatedValue(BigDecimal.ZERO);

                        // A collateral marked for termination gets a zero allocated value but is
                        // not stored in the map, so the next link to it builds a new result again.
                        if (!collateral.isMarkedForTermination()) {
                            car.setCollateral(collateral);
                            car.setAllocationRun(allocationRun);
                            car.setNominalValue(collateral.getLimitFixedAmountBCCY());
                            collateralAllocationResults.put(collateral.getId(), car);
                            car.setModelingEntity(modelingEntity);
                        }
                    } else {
                        car.setModelingEntity(modelingEntity);
                    }
                }

                for (Edge edge : graph.getEachLoanCreditLineEdge()) {
                    BasicLoan data0 = edge.getNode0().getAttribute("graphElementData");
                    BasicLoan data1 = edge.getNode1().getAttribute("graphElementData");
                    // Whichever end is a multi-purpose line is reloaded as MultiPurposeLine and
                    // the other as BasicLoan, so the cast in the edge step below holds on either
                    // edge orientation.
                    if (data0.isMultiPurposeLine()) {
                        data0 = getCrudManager().find(MultiPurposeLine.class, data0.getId());
                        data1 = getCrudManager().find(BasicLoan.class, data1.getId());
                    } else {
                        data0 = getCrudManager().find(BasicLoan.class, data0.getId());
                        data1 = getCrudManager().find(MultiPurposeLine.class, data1.getId());
                    }

                    if (data0.isMultiPurposeLine()) {
                        // Node ids come from GraphElement.getElementId, matching the ids the MPL
                        // and LOAN nodes got when added above; the edge always runs from the line
                        // to the loan.
                        addEdge(getNode(GraphElement.MPL.getElementId(((MultiPurposeLine) data0).getId())), getNode(GraphElement.LOAN.getElementId(data1.getId())));
                    } else {
                        addEdge(getNode(GraphElement.MPL.getElementId(((MultiPurposeLine) data1).getId())), getNode(GraphElement.LOAN.getElementId(data0.getId())));
                    }
                }
                return HeuristicAllocationGraphModeling.this;
            }
        };
    }

    @Override
    protected void calculateLoanFlags() {
        // withoutDirectCollateral is the isSecuredFromMPL result; isSecuredFromMPL copies it only
        // when the loan has an MPL or a modelled parent loan in startedFrom, and is otherwise
        // false.
        for (Node node : getEachLoanNode()) {
            LoanAllocationResult allocationLoan = (LoanAllocationResult) node.getAttribute("graphElementData");
            allocationLoan.setWithoutDirectCollateral(isSecuredFromMPL(allocationLoan.getLoan()));
            allocationLoan.setIsSecuredFromMPL(allocationLoan.getLoan() != null && allocationLoan.getLoan().getMpl() != null
                    || allocationLoan.getLoan() != null && getChangeItemManager().getParentLoan(allocationLoan.getLoan(), startedFrom) != null ? allocationLoan.getWithoutDirectCollateral() : false);

        }
    }

    @Override
    protected LoanAllocationResult createLoanAllocationResultToThirdPartyPledge() {
        LoanAllocationResult loanAllocationResult = super.createLoanAllocationResultToThirdPartyPledge();
        loanAllocationResult.setModelingEntity(startedFrom);
        return loanAllocationResult;
    }

    @Override
    protected LoanAssetAllocationResult createLoanAssetAllocationResultToThirdPartyPledge() {
        LoanAssetAllocationResult loanAssetAllocationResult = super.createLoanAssetAllocationResultToThirdPartyPledge();
        loanAssetAllocationResult.setModelingEntity(startedFrom);
        return loanAssetAllocationResult;
    }

    @Override
    protected Edge addEdge(Node loanNode, Node assetNode, Collateral collateral) {
        Edge edge = super.addEdge(loanNode, assetNode, collateral);
        LoanAssetAllocationResult allocationLink = (LoanAssetAllocationResult) edge.getAttribute("graphElementData");
        allocationLink.setModelingEntity(startedFrom);

        return edge;
    }

    @Override
    protected Node addNode(CollateralAsset collateralAsset) {
        Node node = super.addNode(collateralAsset);
        AssetAllocationResult allocationAsset = (AssetAllocationResult) node.getAttribute("graphElementData");
        allocationAsset.setModelingEntity(startedFrom);

        return node;
    }

    @Override
    protected Node addNode(BasicLoan loan, boolean directLinkRelation) {
        Node node = super.addNode(loan, directLinkRelation);
        LoanAllocationResult allocationLoan = (LoanAllocationResult) node.getAttribute("graphElementData");
        allocationLoan.setModelingEntity(startedFrom);

        return node;
    }

    @Override
    protected Node addNode(BasicLoan loan, boolean directLinkRelation, ChildLoansProvider childLoansProvider) {
        Node node = super.addNode(loan, directLinkRelation, childLoansProvider);
        LoanAllocationResult allocationLoan = (LoanAllocationResult) node.getAttribute("graphElementData");
        allocationLoan.setModelingEntity(startedFrom);

        // mimo testovacieho rezimu sa uklada povodna rizikova hodnota uveru (nie zaporna)
        if (!isTestMode()) {
            // A negative risk value is stored as zero, e.g. -500 becomes 0 while 1200 stays 1200.
            allocationLoan.setOrigBSOutstandingValueBCCY(NullSafeBigDecimalMethod.max(loan.getRiskValueBCCY(), BigDecimal.ZERO));
        }
        return node;
    }

    private CrudManager getCrudManager() {
        if (crudManager == null) {
            // Fetched on first use and kept for later calls.
            crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }

    public ChangeItemManager getChangeItemManager() {
        if (changeItemManager == null) {
            changeItemManager = EJBHelper.getInstance().getEjb(ChangeItemManager.class);
        }
        return changeItemManager;
    }

    @Override
    protected <X extends AttachableToModel<?>> X find(Class<X> cls, X element) {
        // An entity already in the persistence context is used as is; otherwise it is loaded again
        // by id.
        X entity = getCrudManager().getEntityManager().contains(element) ? element : getCrudManager().find(cls, element.getId());
        Boolean testMode = isTestMode();
        // In test mode loans are returned without modelled changes and are not registered for
        // detaching.
        if (entity instanceof BasicLoan && !testMode) {
            // na uver sa aplikuju zamodelovane zmeny a uver sa zaregistruje na odpojenie
            modelingManager.applyModelledChanges((BasicLoan) entity);
            // The detach context is given the loan after its modelled changes are applied.
            detachContext.add((BasicLoan)entity);
        }
        return entity;
    }

    /**
     * Metoda kontroluje jestli je aktivni testovaci rezim
     * @return bolean aktivni testovaci rezim
     */
    private boolean isTestMode(){
        // Read from the system property on each call, so a change takes effect on the next check.
        return systemPropertyManager.getPropertyValueAsBoolean("cscollateral", "testsection", "allocation_test_mode");
    }

    public Set<ModelingEntity> getRelatedModelings() {
        return relatedModelings;
    }

    public Map<Class<?>, Set<Long>> getElementsToSave() {
        return elementsToSave;
    }

}
