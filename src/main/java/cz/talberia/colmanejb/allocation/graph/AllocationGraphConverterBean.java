/*
 * Builds allocation graphs from stored allocation clusters, and turns such graphs into
 * section-based structures for display. allocationClusterToGraph loads each cluster's loans,
 * collaterals, assets and loan–collateral link rows, then adds link edges first, followed by the
 * remaining collaterals, loans and assets. graphToStructure indexes the graph with GraphOrganizer,
 * converts every node and then every edge through the element converter, orders the sections and
 * gives them localized titles. Nodes must be in the structure before edges are converted, because
 * each edge finds its end nodes there by section key and node id. The overloads that take a
 * ModelingEntity let the modeling manager filter collaterals, and they stamp the entity on nodes
 * and edges.
 */
package cz.talberia.colmanejb.allocation.graph;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphElementConverter;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.allocation.algorithm.GraphOrganizer;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AllocationGraphConverterBean extends AbstractManager implements AllocationGraphConverter {

    private final static Logger logger = LoggerFactory.getLogger(AllocationGraphConverter.class);

    /**
     * Converts single graph nodes and edges into structure elements; both graphToStructure
     * variants depend on it.
     */
    @EJB
    private AllocationGraphElementConverter elementConverter;

    @EJB
    private ModelingManager modelingManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private ResultProviderFactory resultProviderFactory;

    @EJB
    private AllocationClusterManager allocationClusterManager;


    /**
     * Variant without a modeling entity: the result provider is requested for a null entity, and
     * null is passed where the other variant passes the ids of collaterals past preactivation.
     * Unlike that variant, it clears the persistence context after conversion.
     */
    @Override
    public AllocationGraphStructure graphToStructure(AllocationGraph graph, MethodExecutionContext ctx,
            RuleFiringContextImpl ruleFiringContext) {
        AllocationGraphStructure structure = new AllocationGraphStructure();
        // This flag decides two things: the mode GraphOrganizer runs in, and whether loan sections
        // are relabeled for loan-only graphs.
        boolean graphHasCollaterals = graphHasCollateralsOrAssetts(graph);
        // Indexing runs before any node is converted; the loops below read each node's "section"
        // attribute.
        new GraphOrganizer(graph, graphHasCollaterals).indexNodes();
        AllocationResultProvider allocationResultProvider = resultProviderFactory.getResultProvider((ModelingEntity) null);

        if(!graphHasCollaterals){
            graph.setLoanSectionsAsMplOrLoan();
        }

        // All nodes are added before the edge loop, because structure.getNode there must find both
        // end nodes of every edge.
        for (Node node : graph) {
            AllocationGraphSection section = node.getAttribute("section");
            structure.addNode(section, elementConverter.convertNode(node, ctx, ruleFiringContext, null,
                    allocationResultProvider));
        }
        Iterator<Edge> edgeIterator = graph.getEdgeIterator();
        while (edgeIterator.hasNext()) {
            Edge edge = edgeIterator.next();
            AllocationGraphSection sourceSection = edge.getSourceNode().getAttribute("section");
            AllocationGraphSection targetSection = edge.getTargetNode().getAttribute("section");
            // Equal sections compare as 0, so an edge within one section is marked "right2left";
            // only a source section ordered strictly before its target gives "left2right".
            boolean left2Right = sourceSection.compareTo(targetSection) < 0;
            edge.setAttribute("left2right", left2Right ? "left2right" : "right2left");
            AllocationGraphNode sourceNode = structure.getNode(sourceSection.sectionKey, edge.getSourceNode().getId());
            AllocationGraphNode targetNode = structure.getNode(targetSection.sectionKey, edge.getTargetNode().getId());
            structure.addEdge(elementConverter.convertEdge(edge, sourceNode, targetNode, ctx, ruleFiringContext));
        }
        // Clearing the persistence context detaches every entity loaded while the graph was
        // converted.
        getEntityManager().clear();
        structure.orderSections();
        updateSectionTitles(structure, ctx);
        return structure;
    }

    /**
     * Same pipeline as the other overload. It also sets "currentModeling" on every node and edge
     * before converting it, and tells the node converter which collaterals are preactivated,
     * activated or terminated.
     */
    @Override
    public AllocationGraphStructure graphToStructure(AllocationGraph graph, ModelingEntity modelingEntity, MethodExecutionContext ctx,
            RuleFiringContextImpl ruleFiringContext) {
        AllocationGraphStructure structure = new AllocationGraphStructure();
        boolean graphHasCollaterals = graphHasCollateralsOrAssetts(graph);
        new GraphOrganizer(graph, graphHasCollaterals).indexNodes();
        AllocationResultProvider allocationResultProvider = resultProviderFactory.getResultProvider(modelingEntity);

        if(!graphHasCollaterals){
            graph.setLoanSectionsAsMplOrLoan();
        }

        List<String> statesAfterPreactivated = Lists.newArrayList("preactivated", "activated", "terminated");
        // Example: collaterals with ids 1, 2, 3 and states "new", "activated", "terminated" give
        // the set {2, 3}. A state outside the list, null included, is left out.
        Set<Long> collateralsAfterPreactivated = Sets.newHashSet(
                Lists.transform(
                        Lists.newArrayList(Collections2.filter(graph.getCollaterals(), new Predicate<Collateral>() {
                            @Override
                            public boolean apply(Collateral input) {
                                return statesAfterPreactivated.contains(input.getState());
                            }
                        })), new Function<Collateral, Long>() {
                    @Override
                    public Long apply(Collateral input) {
                        return input.getId();
                    }
                }));

        for (Node node : graph) {
            node.setAttribute("currentModeling", modelingEntity);
            AllocationGraphSection section = node.getAttribute("section");
            structure.addNode(section, elementConverter.convertNode(node, ctx, ruleFiringContext, collateralsAfterPreactivated,
                    allocationResultProvider));

        }
        Iterator<Edge> edgeIterator = graph.getEdgeIterator();
        while (edgeIterator.hasNext()) {
            Edge edge = edgeIterator.next();
            AllocationGraphSection sourceSection = edge.getSourceNode().getAttribute("section");
            AllocationGraphSection targetSection = edge.getTargetNode().getAttribute("section");
            boolean left2Right = sourceSection.compareTo(targetSection) < 0;
            edge.setAttribute("left2right", left2Right ? "left2right" : "right2left");
            edge.setAttribute("currentModeling", modelingEntity);
            AllocationGraphNode sourceNode = structure.getNode(sourceSection.sectionKey, edge.getSourceNode().getId());
            AllocationGraphNode targetNode = structure.getNode(targetSection.sectionKey, edge.getTargetNode().getId());

            structure.addEdge(elementConverter.convertEdge(edge, sourceNode, targetNode, ctx, ruleFiringContext));
        }

        structure.orderSections();
        updateSectionTitles(structure, ctx);
        return structure;
    }

    /**
     * Compares each node's "type" attribute with the two enum constants and stops at the first
     * match; a node with no type never matches, and an empty graph returns false.
     */
    private boolean graphHasCollateralsOrAssetts(AllocationGraph graph){
        for (Node node : graph.getNodeSet()) {
            GraphElement type = node.getAttribute("type");
            if(type == GraphElement.COLLATERAL || type == GraphElement.ASSET){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each title is looked up under the section key lowercased and prefixed with "cscollateral/"
     * (key "LOAN" becomes "cscollateral/loan"), in the language of the user named in the execution
     * context.
     */
    private void updateSectionTitles(AllocationGraphStructure structure, MethodExecutionContext ctx) {
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        String lang = user.getLanguageCode();
        for (AllocationGraphSection section : structure.sections) {
            section.title = universalLanguageManager.getValue("cscollateral/" + section.sectionKey.toLowerCase(), lang);
        }
    }

    public Graph structureToGraph(AllocationGraphStructure structure) {
        return null;
    }

    /**
     * A null modeling entity means every collateral of the clusters is added without asking the
     * modeling manager.
     */
    @Override
    public AllocationGraph allocationClusterToGraph(Set<Long> clusterIds) {
        return allocationClusterToGraph(clusterIds, null);
    }

    /**
     * Null cluster ids are skipped. A first pass eagerly loads and refreshes each cluster and adds
     * a node for every loan on its links. A second pass, per cluster, adds the link edges and then
     * all collaterals, loans and assets.
     */
    @Override
    public AllocationGraph allocationClusterToGraph(Set<Long> clusterIds, ModelingEntity modelingEntity) {
        final AllocationGraph graph = new AllocationGraph("graph", false, false);
        // Pending changes are flushed first, because the native link query reads the table
        // directly. The switch to COMMIT then stops the later queries from flushing automatically,
        // and finally restores the old mode even when loading fails.
        getEntityManager().flush();
        FlushModeType flushMode = getEntityManager().getFlushMode();
        try {
            getEntityManager().setFlushMode(FlushModeType.COMMIT);

            Set<Long> notNullClusterIds = new HashSet<Long>();
            for (Long clusterId : clusterIds) {
                if (clusterId != null) {
                    notNullClusterIds.add(clusterId);
                    AllocationCluster cluster = allocationClusterManager.findAllocationClusterEagerWithLinks(clusterId);
                    // Refresh reloads the cluster's state from the database, replacing anything
                    // held in memory.
                    refresh((AuditedEntity) cluster);

                    for (LoanCollateralLink link : cluster.getLoanCollateralLinks()) {
                        final BasicLoan basicLoan = link.getLoan();
                        Node loanNode = null;
                        if ( basicLoan != null) {
                            loanNode = graph.addLoanProduct(basicLoan);
                        }
                    }
                }

            }

            Map<Long, List<Long[]>> linksByCluster = getLinksByClusterMap(notNullClusterIds);

            for (Long clusterId : notNullClusterIds) {
                Map<Long, Collateral> collaterals = getCollateralsMap(clusterId);
                Map<Long, CollateralAsset> assets = getAssetsMap(clusterId);
                Map<Long, BasicLoan> loans = getLoansMap(clusterId);

                // A cluster with no link rows gets an empty list rather than null.
                List<Long[]> linksInCluster = linksByCluster.get(clusterId) == null ? Lists.<Long[]>newArrayList() : linksByCluster.get(clusterId);

                // Links come first, so collateral nodes created for edges already exist when
                // addCollateralToGraph looks them up below.
                for (Long[] linkRow : linksInCluster) {
                    addLinkToGraph(modelingEntity, graph, collaterals, loans, linkRow);
                }

                for (Collateral collateral : collaterals.values()) {
                    addCollateralToGraph(modelingEntity, graph, collateral);
                }
                for (BasicLoan loanProduct : loans.values()) {
                    addLoanToGraph(graph, loanProduct);
                }
                for (CollateralAsset collateralAsset : assets.values()) {
                    addAssetToGraph(graph, collateralAsset);
                }
            }
        } finally {
            getEntityManager().setFlushMode(flushMode);
        }
        return graph;
    }

	private void addAssetToGraph(final AllocationGraph graph,
			CollateralAsset collateralAsset) {
		graph.addCollateralAsset(collateralAsset);
	}

	private void addLoanToGraph(final AllocationGraph graph,
			BasicLoan loanProduct) {
		if (loanProduct != null){
			graph.addLoanProduct(loanProduct);
		}
	}

	/**
	 * An existing collateral node is reused. Otherwise a node is added only when there is no
	 * modeling entity or the modeling manager accepts the collateral; if it is rejected, no asset
	 * or edge is added either. Every collateral that has a node also gets an asset node joined to
	 * it by an edge.
	 */
	@Override
	public void addCollateralToGraph(ModelingEntity modelingEntity, final AllocationGraph graph,
			Collateral collateral) {
		Node collateralNode = null;
		if ((collateralNode = graph.getNode(collateral.getId(), GraphElement.COLLATERAL)) == null) {
		    if (modelingEntity == null || modelingManager.isValidCollateralInGraph(collateral, modelingEntity)) {
		        collateralNode = graph.addCollateral(collateral);
		    }
		}
		if (collateralNode != null) {
		    // Kazdy kolateral musi mat asset, ak collateral ma vazbu na asset, dostaneme ku nemu aj tu vazbu
		    Node assetNode = graph.addCollateralAsset(collateral.getCollateralAsset());
		    // The edge id is built from both node ids, so the same collateral–asset pair always
		    // gets the same id.
		    Edge edge = graph.addEdge("c" + collateralNode.getId() + "a" + assetNode.getId(), assetNode, collateralNode);
		    // States other than preactivated, activated or terminated mark the edge NEW,
		    // terminated marks it TERMINATED, and preactivated or activated leave it without a
		    // state. A null edge is skipped.
		    if(!Lists.newArrayList("preactivated", "activated", "terminated").contains(collateral.getState()) && edge != null)
		        edge.setAttribute("state", AllocationGraphElement.State.NEW);
		    else
		    if("terminated".equals(collateral.getState()) && edge != null)
		        edge.setAttribute("state", AllocationGraphElement.State.TERMINATED);
		}
	}

    /**
     * linkRow holds {link id, loan id, collateral id, cluster id}, as built in
     * getLinksByClusterMap. The loan and collateral are resolved only through this cluster's maps,
     * so an id missing from them yields no node. The edge is created only when both ends exist.
     */
    private void addLinkToGraph(ModelingEntity modelingEntity, AllocationGraph graph, Map<Long, Collateral> collaterals, Map<Long, BasicLoan> loans, Long[] linkRow) {
       Node loanNode = null;
       if(loans.get(linkRow[1]) != null){
           loanNode = graph.addLoanProduct(loans.get(linkRow[1]));
       }

        Node collateralNode = null;
		Collateral collateral = collaterals.get(linkRow[2]);
        if (collateral != null
                && (collateralNode = graph.getNode(collateral.getId(), GraphElement.COLLATERAL)) == null) {
            if (modelingEntity == null || modelingManager.isValidCollateralInGraph(collateral, modelingEntity)) {
                collateralNode = graph.addCollateral(collateral);
            }
        }
        if (collateralNode != null && loanNode != null) {
            Edge edge = graph.addEdge(GraphElement.LOAN_COLLATERAL_LINK.getElementId(linkRow[0]), loanNode, collateralNode);
            if (edge != null) {
                // Each link edge carries its LoanCollateralLink entity, loaded by the link id, as
                // "graphElementData".
                edge.setAttribute("graphElementData", find(LoanCollateralLink.class, linkRow[0]));
            }
		}
		
	}

    /**
     * Maps.uniqueIndex throws on duplicate keys, so every loan id may occur only once in the
     * result.
     */
    private Map<Long,BasicLoan> getLoansMap(Long clusterId) {
        return Maps.uniqueIndex(
                runJPQLQuery("select l from BasicLoan l where l.allocationCluster.id = ?", BasicLoan.class, clusterId),
                new Function<BasicLoan,Long>(){
                    @Override
                    public Long apply(BasicLoan input) {
                        return input.getId();
                    }
                });
    }

    private Map<Long,CollateralAsset> getAssetsMap(Long clusterId) {
        return Maps.uniqueIndex(
                runJPQLQuery("select a from CollateralAsset a where a.allocationCluster.id = ?", CollateralAsset.class, clusterId),
                new Function<CollateralAsset,Long>(){
                    @Override
                    public Long apply(CollateralAsset input) {
                        return input.getId();
                    }
                });
    }

    /**
     * The fetch join of the link collection repeats a collateral once per link; "distinct" removes
     * those repeats, which uniqueIndex would otherwise reject as duplicate ids.
     */
    private Map<Long, Collateral> getCollateralsMap(Long clusterId) {
        AllocationCluster cluster = find(AllocationCluster.class, clusterId);
        List<Collateral> collaterals = runJPQLQuery(
                "select distinct c from Collateral c left join fetch c.collateralAsset left join fetch c.loanCollateralLinks where c.allocationCluster = ?",
                Collateral.class, cluster);
        return Maps.uniqueIndex(collaterals, new Function<Collateral, Long>() {
                    @Override
                    public Long apply(Collateral input) {
                        return input.getId();
                    }
                });
	}

    /**
     * Groups link rows by the cluster column. Example: rows (10,5,7,1), (11,6,7,1) and (12,5,8,2)
     * give {1: [row 10, row 11], 2: [row 12]}.
     */
    private Map<Long,List<Long[]>> getLinksByClusterMap(Set<Long> clusterIds) {
        Query nativeQuery = getEntityManager().createNativeQuery(
                "select link.id, link.loan_id, link.collateral_id, link.allocation_cluster_id" +
                " from cms_loan_collateral_link link where link.allocation_cluster_id in :clusterIds");
    	nativeQuery.setParameter("clusterIds", clusterIds);
        // With no cluster ids the query is not run, so no empty IN list reaches the database; the
        // parameter is still bound.
        List<Object[]> rs = clusterIds.isEmpty() ? Lists.<Object[]>newArrayList() : nativeQuery.getResultList();
        List<Long[]> links = Lists.newArrayList(
                Iterables.transform(rs, new Function<Object[], Long[]>() {
            @Override
            public Long[] apply(Object[] input) {
                // The numeric columns are cast to BigDecimal and narrowed to long, in the column
                // order of the select.
                return new Long[] {
                        ((BigDecimal) input[0]).longValue(),
                        ((BigDecimal) input[1]).longValue(),
                        ((BigDecimal) input[2]).longValue(),
                        ((BigDecimal) input[3]).longValue() };
            }
        }));
        Map<Long, List<Long[]>> linksByCluster = Maps.newHashMap();
        for (Long[] link : links) {
            List<Long[]> elements = linksByCluster.get(link[3]);
            if (elements == null) {
                elements = Lists.newArrayList();
                linksByCluster.put(link[3], elements);
            }
            elements.add(link);
        }
		return linksByCluster;
	}

    @Override
    public AllocationGraph allocationClusterToGraph(AllocationCluster allocationCluster) {
        // Wraps the one cluster id in a set and builds without a modeling entity.
        return allocationClusterToGraph(Sets.newHashSet(allocationCluster.getId()));
    }

    @Override
    public AllocationGraph allocationClusterToGraph(AllocationCluster allocationCluster, ModelingEntity modelingEntity) {
        return allocationClusterToGraph(Sets.newHashSet(allocationCluster.getId()), modelingEntity);
    }

    /**
     * An element that belongs to a cluster is reloaded by its JPA class and id, and the graph of
     * its whole cluster is built from the stored entity. An element with no cluster gives a graph
     * holding only that element.
     */
    @Override
    public AllocationGraph getConnectedGraph(AttachableToModel<?> element, ModelingEntity modelingEntity) {
        AllocationGraph connectedGraph;
        if (element.getAllocationCluster() != null) {
            connectedGraph = allocationClusterToGraph(((AttachableToModel<?>) find(element.getJpaClass(), element.getId())).getAllocationCluster(), modelingEntity);
        } else {
            connectedGraph = new AllocationGraph("connectedGraph");
            connectedGraph.addElement(element);
        }
        return connectedGraph;
    }

	

}
