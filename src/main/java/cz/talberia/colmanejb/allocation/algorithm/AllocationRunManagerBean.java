/*
 * Runs heuristic collateral allocation in three scopes: an allocation cluster, a modeling, and a
 * pseudo scope built from modelled connections. Each run follows the same order. It creates and
 * saves an AllocationRun and builds an algorithm graph constructed with that run. It then calls
 * init to get the new actual results, runs the algorithm, recalculates initial values of assets
 * and collaterals from those results, and saves the results through the CrudManager. Modeling runs
 * share extended graphs through a ModelsToExtendedGraphCacheImpl, so a graph is built once and
 * reused across modelings. The bean also keeps a CLUID to trading partner id cache, bound in init
 * and filled by loadCaches, and answers a few result queries per run batch.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.modeling.EntityDetachContext;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.AbstractCacheLoader;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.graphstream.graph.Edge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocation EJB.
 *
 */
@Stateless
public class AllocationRunManagerBean extends AbstractManager implements AllocationRunManager {

	private static final Logger logger = LoggerFactory.getLogger(AllocationRunManagerBean.class);

	@EJB
	private ModelingManager modelingManager;

	@EJB
	private CrudManager crudManager;

	@EJB
	private CollateralManager collateralManager;
	
	@EJB 
	private CollateralAssetBatchManager collateralAssetBatchManager;
	
	@EJB
	private WebdpCacheManager cacheManager;

	/**
	 * Handle to the shared CLUID to trading partner id cache; it is bound in init and filled only
	 * when loadCaches runs its loader.
	 */
	private WebdpCache<String, String> clientSourceSystemMappingCache;

	/**
	 * Run bulk allocation on all related modelings. 
	 * Uses a cache of extended graphs.
	 */
    @Override
    public ModelsToExtendedGraphCacheImpl runBulkAllocation(Set<ModelingEntity> modelingsForPartners, MethodExecutionContext ctx, ModelingEntity.State approvalLevel) {
        ModelingManager modelingManagerEJB = EJBHelper.getInstance().getEjb(ModelingManager.class);
        AllocationRunManager allocationRunManagerEJB = EJBHelper.getInstance().getEjb(AllocationRunManager.class);
        ModelsToExtendedGraphCacheImpl cache = new ModelsToExtendedGraphCacheImpl();
        // First pass builds an extended graph only when the cache has none for this model, and
        // puts it under the whole set of modelings that created it, not just this one.
        for (ModelingEntity model : modelingsForPartners) {
            AllocationGraph graph = cache.get(model);
            if (graph == null) {
                graph = modelingManagerEJB.getModelingGraph(model);
                // Deleted edges are read before extend and removed after it, so edges deleted in
                // the modeling are not present in the extended graph.
                Collection<? extends Edge> deletedEdges = graph.getDeletedEdges();
                graph = modelingManagerEJB.extend(graph, model, ModelingEntity.State.valueOf(model.getState()));
                graph.removeEdges(deletedEdges);
                graph.refreshElements(model, ctx);
                cache.put(graph.getModelingEntitiesWhichCreatedTheGraph(), graph);
            }
        }
        //runs the allocation run and saves the results
        for (ModelingEntity model : modelingsForPartners) {
            runAllocation(model, ctx, cache);
        }
        return cache;
    }
    
	@Override
	public AllocationRun runAllocation(AllocationClusteredEntity clusteredEntity, MethodExecutionContext ctx) {

		// The cluster is reloaded from the database by id instead of using the reference held by
		// the clustered entity.
		AllocationCluster clusterForAllocationRun = find(AllocationCluster.class, clusteredEntity.getAllocationCluster().getId());
		logger.debug("Starting allocation modeling: {}",clusterForAllocationRun.getId());
		AllocationRun run = new AllocationRun("activated_cluster");
		run.setAllocationCluster(clusterForAllocationRun);
		run.setDateOfRun(EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate());
		run.setRunType("automatic");
		run.setCallMode("Heuristic");
		
		// The run is saved before the graph is built because the graph is constructed with it; the
		// null argument means the run has no run batch.
		crudManager.save(run, ctx);
		
		HeuristicAlgorithmGraph graph = new HeuristicAlgorithmGraph(clusterForAllocationRun, run, ctx, null);
		// init returns the actual results it created; they are kept for calculateInitialValues
		// after the algorithm has run.
		Set<AllocationResult> newActualResults = graph.init();
		logger.debug("Graph init success.");
		logger.debug("Node count: {}",graph.getNodeCount());
		logger.debug("Edge count: {}",graph.getEdgeCount());
		logger.debug("Loan count: {}",Lists.newArrayList(graph.getEachLoanNode()).size());
		logger.debug("Asset count: {}",Lists.newArrayList(graph.getEachNode(GraphElement.ASSET)).size());

		logger.debug("Allocation started.");
		HeuristicAlgorithm algorithm = new HeuristicAlgorithm<HeuristicAlgorithmGraph>(graph);
		algorithm.run(false);
		logger.debug("Run success");
		algorithm.calculateValuesInOriginCurrency();
		
		calculateInitialValues(newActualResults);

		logger.debug("Starting save result.");
		algorithm.saveResults(crudManager, ctx);
		// Flush writes the saved results to the database before the run is returned.
		getCrudManager().getEntityManager().flush();
		logger.debug("Allocation success!");
		return run;
	}

    @Override
    public AllocationRun runAllocation(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Builds a one-graph cache for this modeling the same way runBulkAllocation does, but
        // starting from modelingEntityToGraph, then delegates to the cached variant.
        AllocationGraph graph = modelingManager.modelingEntityToGraph(modelingEntity);
        Collection<? extends Edge> deletedEdges = graph.getDeletedEdges();
        graph = modelingManager.extend(graph, modelingEntity, ModelingEntity.State.valueOf(modelingEntity.getState()));
        graph.removeEdges(deletedEdges);
        ModelsToExtendedGraphCacheImpl cache = new ModelsToExtendedGraphCacheImpl();
        graph.refreshElements(modelingEntity, ctx);
        cache.put(graph.getModelingEntitiesWhichCreatedTheGraph(), graph);
        return runAllocation(modelingEntity, ctx, cache);
    }
        
	/**
	 * Runs allocation for specific modeling. This method use the cache. 
	 * 
	 */
	public AllocationRun runAllocation(ModelingEntity modelingEntity, MethodExecutionContext ctx, ModelsToExtendedGraphCacheImpl cache) {

		long start = System.currentTimeMillis();
		logger.debug("Starting allocation modeling: {}",modelingEntity.getId());
		AllocationRun run = new AllocationRun("modeling");
		EntityManager entityManager = crudManager.getEntityManager();
		run.setModelingEntity(modelingEntity);
		run.setDateOfRun(EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate());
		run.setRunType("manual");
		run.setCallMode("Heuristic");
		//delete old results for allocationRun id_modeling!!!!
		crudManager.executeUpdate("delete from LoanAllocationResult l where l.modelingEntity.id = ?", modelingEntity.getId());
		crudManager.executeUpdate("delete from AssetAllocationResult a where a.modelingEntity.id = ?", modelingEntity.getId());
		crudManager.executeUpdate("delete from LoanAssetAllocationResult l where l.modelingEntity.id = ?", modelingEntity.getId());
		crudManager.executeUpdate("delete from CollateralAllocationResult c where c.modelingEntity.id = ?", modelingEntity.getId());
		crudManager.executeUpdate("delete from AllocationRun r where r.modelingEntity.id = ?", modelingEntity.getId());
		// The new run is saved and flushed so the deletes and the new run reach the database
		// before the graph is built.
		crudManager.save(run, ctx);
		entityManager.flush();
		logger.debug("Results delete success.");
		//graph init starts here
		EntityDetachContext detachContext = new EntityDetachContext(entityManager);
		HeuristicAllocationGraphModeling graph = new HeuristicAllocationGraphModeling(detachContext, modelingEntity, run, cache, ctx);
		Set<AllocationResult> newActualResults = graph.init();
		logger.debug("Graph init success.");
		logger.debug("Node count: {}",graph.getNodeCount());
		logger.debug("Edge count: {}",graph.getEdgeCount());
		logger.debug("Loan count: {}",Lists.newArrayList(graph.getEachLoanNode()).size());
		logger.debug("Asset count: {}",Lists.newArrayList(graph.getEachNode(GraphElement.ASSET)).size());
		logger.debug("Related modelings: {}",graph.getRelatedModelings());

		logger.debug("Allocation started.");
		HeuristicAlgorithmModeling algorithm = new HeuristicAlgorithmModeling(graph);
		algorithm.run(false);
		calculateInitialValues(newActualResults);
		logger.debug("Run success");
		algorithm.calculateValuesInOriginCurrency();
		logger.debug("Starting save result.");
		algorithm.saveResults(crudManager, ctx);
		detachContext.detachEntities();
		entityManager.flush();
		logger.debug("Allocation success!");
		// Prints the elapsed milliseconds measured from start together with the modeling id.
		System.out.println("Allocation success! " + (System.currentTimeMillis()-start) + " Model id: " + modelingEntity.getId());

		return run;
	}

	/**
	 * Runs allocation for each non-null cluster.
	 */
	public void runAllocation(Iterable<AllocationCluster> clusters, MethodExecutionContext ctx) {
		// Null entries are skipped; each cluster gets its own run with no run batch.
		for(AllocationCluster allocationCluster:clusters){
			if(allocationCluster != null){
				runAllocation(allocationCluster, ctx, null);
			}
		}
	}

	/**
	 * @param cluster allocation cluster
	 * @return allocation run
	 */
	@Override
	public AllocationRun runAllocation(AllocationCluster cluster, MethodExecutionContext ctx, AllocationRunBatch batch) {
		// The cluster is reloaded by id so the rest of the method works on the instance found here
		// rather than the one passed in.
		cluster = find(AllocationCluster.class, cluster.getId());
		logger.debug("Starting allocation cluster: {}",cluster.getId());

		//alocation run initialization
		AllocationRun run = new AllocationRun("activated_cluster");
		run.setAllocationCluster(cluster);
		run.setDateOfRun(EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate());
		run.setRunType("automatic");
		run.setCallMode("Heuristic");
		// Audit fields are filled explicitly with SYSTEM and the current time.
		run.setCreateTime(new Date());
		run.setCreateUser("SYSTEM");
		run.setLastTime(new Date());
		run.setLastUser("SYSTEM");
		crudManager.save(run, ctx);
		// Flushed so the run row exists before the graph that references it is built.
		crudManager.getEntityManager().flush();


		//graph init starts here
		HeuristicAlgorithmGraph graph = new HeuristicAlgorithmGraph(cluster, run, ctx, batch);
		Set<AllocationResult> newActualResults = graph.init();
		logger.debug("Graph init success.");
		logger.debug("Node count: {}",graph.getNodeCount());
		logger.debug("Edge count: {}",graph.getEdgeCount());
		logger.debug("Loan count: {}",Lists.newArrayList(graph.getEachLoanNode()).size());
		logger.debug("Asset count: {}",Lists.newArrayList(graph.getEachNode(GraphElement.ASSET)).size());
		//graph init success

		//starts allocation
		logger.debug("Allocation started.");
		HeuristicAlgorithm algorithm = new HeuristicAlgorithm<HeuristicAlgorithmGraph>(graph);
		algorithm.run(false);
		logger.debug("Run success");

		calculateInitialValues(newActualResults);

		//save results after native allocation
		logger.debug("Starting save result.");
		algorithm.saveResults(crudManager, ctx);
		logger.debug("Allocation success!");
		return run;
	}
	
	/**
	 * Recalculates initial values of the assets and collaterals of the given new results.
	 * @param newActualResults
	 */
	private void calculateInitialValues(Set<AllocationResult> newActualResults) {
		// Only asset and collateral results trigger recalculation; any other result type is
		// ignored, and assets are always recalculated with the flag set to true.
		for(AllocationResult actualResult : newActualResults){
			if(actualResult instanceof AssetAllocationResult){
				collateralAssetBatchManager.calculateInitialValues(((AssetAllocationResult) actualResult).getCollateralAsset(), true);
			}else if(actualResult instanceof CollateralAllocationResult){
				collateralManager.calculateInitialValues(((CollateralAllocationResult) actualResult).getCollateral());
			}
		}
	}
	
	@PostConstruct
	public void init()
	{
		// Binds the named cache when the bean is constructed; it stays empty until loadCaches
		// runs.
		clientSourceSystemMappingCache = cacheManager.getCache("CLIENT_SOURCE_MAPPING_CACHE");
	}

	@Override
	public void loadCaches()
	{
		//data loading definition
		AbstractCacheLoader clientSourceMappingCacheLoader = new AbstractCacheLoader()
		{
			@Override
			public void load()
			{
				// For each CLUID keeps the greatest trading partner id, skipping rows whose id is
				// null or 'XNA', since nullif turns 'XNA' into null; ids 'A1', 'B2' and 'XNA'
				// under one CLUID give 'B2'.
				List<Object[]> clientSourceSystemMappings = crudManager.runJPQLQuery(" select cluid, max(tradingPartnerId) from ClientSourceSystemMapping c where nullif(c.tradingPartnerId, 'XNA') is not null "
						+ " group by cluid");
				// Cleared before the refill so CLUIDs no longer returned by the query do not stay
				// cached.
				clientSourceSystemMappingCache.clear();
				for (Object[] mapping: clientSourceSystemMappings)
					clientSourceSystemMappingCache.put((String) mapping[0], (String) mapping[1]);
			}
		};
		// The loader is registered with the cache and then run once right away.
		clientSourceSystemMappingCache.setCacheLoader(clientSourceMappingCacheLoader);
		//cache loading start
		clientSourceMappingCacheLoader.load();
	}

	/**
	 * Finds trading partner id by CLUID.
	 */
	@Override
	public String getClientSourceSystemMappingByCluid(String cluid)
	{
		// Reads only the cache and runs no query, so results depend on loadCaches having run.
		return clientSourceSystemMappingCache.get(cluid);
	}

	/**
	 * Runs pseudo allocation on the clusters affected by modelled connections
	 * and marks the pseudo allocation of the batch as finished.
	 */
	public void runPseudoAllocation(AllocationRunBatch runBatch, MethodExecutionContext ctx) {
		logger.debug("START {}","findAllCollateralFuForPsuedoAllocation");
		Set<CollateralFunctionalUnit> collateralSet = collateralManager.findAllCollateralFuForPsuedoAllocation();
		logger.debug("END {}","findAllCollateralFuForPsuedoAllocation");

		Set<AllocationCluster> diffClusters = Sets.newHashSet();
		logger.debug("START {}","findRelatedModelledConnection");
		Set<RelationChangeItem> relatedModelledConnection = modelingManager.findRelatedModelledConnection(collateralSet);
		logger.debug("END {}","findRelatedModelledConnection");

		// Each modelled connection adds its loan's allocation cluster to a set, so shared clusters
		// appear once; loans without a cluster add null, which is removed after the loop.
		for(RelationChangeItem relationChangeItem : relatedModelledConnection){
			diffClusters.add(relationChangeItem.getBasicLoan().getAllocationCluster());
		}

		diffClusters.remove(null);

		//pseudo allocation
		PseudoAllocationInput graphInput = new PseudoAllocationInput(diffClusters, relatedModelledConnection);

		//alocation run initialization
		logger.debug("START {}","AllocationRun");
		AllocationRun run = new AllocationRun("pseudo_scope");
		run.setDateOfRun(EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate());
		run.setRunType("automatic");
		run.setCallMode("Heuristic");
		run.setCreateTime(new Date());
		run.setCreateUser("SYSTEM");
		run.setLastTime(new Date());
		run.setLastUser("SYSTEM");
		// The instance returned by save is kept and passed to the graph.
		run = crudManager.save(run, ctx);
		logger.debug("END {}","AllocationRun");

		logger.debug("START {}","PseudoHeuristicAlgorithmGraph");
		// The graph is built from the affected clusters and the modelled connections; here the
		// init result is not used and no initial values are recalculated.
		PseudoHeuristicAlgorithmGraph graph = new PseudoHeuristicAlgorithmGraph(graphInput, run, ctx, runBatch);
		graph.init();
		logger.debug("END {}","PseudoHeuristicAlgorithmGraph");

		logger.debug("START {}","PseudoHeuristicAlgorithm");
		HeuristicAlgorithm<PseudoHeuristicAlgorithmGraph> algorithm = new PseudoHeuristicAlgorithm(graph);
		algorithm.run(false);
		logger.debug("END {}","PseudoHeuristicAlgorithm");

		logger.debug("START {}","saveResults");
		algorithm.saveResults(getCrudManager(), ctx);
		logger.debug("END {}","saveResults");

		logger.debug("START {}","save");
		// The batch is marked finished only after the results have been saved.
		runBatch.setPseudoAllocationFinished(true);
		save(runBatch, ctx);
		logger.debug("END {}","save");
	}

	public AllocationRunBatch findLastAllocationRunBatch()
	{
		// Selects the batch with the latest createTime; getSingleResult throws when no batch
		// exists or when several batches share that time.
		TypedQuery<AllocationRunBatch> query = getEntityManager().createQuery("select a from AllocationRunBatch a where a.createTime = (select max(aa.createTime) from AllocationRunBatch aa)", AllocationRunBatch.class);
		return query.getSingleResult();
	}

	@Override
	public LoanAssetAllocationResult getLastLoanAssetAllocationResultByRunBatch(BasicLoan loan, AllocationRunBatch runBatch)
	{
		// Ordered by cnbRank descending so the first row has the highest rank; returns null when
		// the loan has no result in the batch.
		TypedQuery<LoanAssetAllocationResult> query = getEntityManager().createQuery("select a from LoanAssetAllocationResult a where a.loanProduct = :loanProduct and a.allocationRunBatch = :allocationRunBatch order by a.cnbRank desc", LoanAssetAllocationResult.class);
		query.setParameter("loanProduct", loan);
		query.setParameter("allocationRunBatch", runBatch);
		List<LoanAssetAllocationResult> laar = query.getResultList();
		if(laar.size()>0){
			return laar.get(0);
		}
		return null;
	}

	@Override
	public List<LoanAssetAllocationResult> getNonPseudoCnbNominalValue(CollateralAsset asset, AllocationRunBatch runBatch)
	{
		// Matches only results with a null pseudoResult for the asset in the batch; when nothing
		// matches it returns null rather than an empty list.
		TypedQuery<LoanAssetAllocationResult> query = getEntityManager().createQuery("select a from LoanAssetAllocationResult a "
																+ "where a.collateralAsset = :collateralAsset and a.allocationRunBatch = :allocationRunBatch and a.pseudoResult is null", 
																LoanAssetAllocationResult.class);
		query.setParameter("collateralAsset", asset);
		query.setParameter("allocationRunBatch", runBatch);
		List<LoanAssetAllocationResult> laar = query.getResultList();
		if(laar.size()>0){
			return laar;
		}
		return null;	
	}
}
