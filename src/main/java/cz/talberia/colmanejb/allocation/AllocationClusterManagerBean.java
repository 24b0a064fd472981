/*
 * Groups loans, MultiPurposeLine rows, collaterals, collateral assets and loan-collateral links
 * into allocation clusters. A cluster is one connected component of a GraphStream graph whose
 * nodes are entities and whose edges are their links. defineAllClusters builds the graph from all
 * active rows. updateClusterOnJoin and updateClusterOnSplit rebuild only the graphs of the
 * clusters involved, or of a lone entity, then add or remove one edge and recompute. Every
 * recomputation goes through updateCluster, which saves a new AllocationCluster per component,
 * flushes, and rewrites ALLOCATION_CLUSTER_ID with native updates. The finders load a cluster or
 * an entity with chosen associations fetch-joined in one JPQL query.
 */
package cz.talberia.colmanejb.allocation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredConnection;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.SchemaHelper;
import cz.talberia.colmanapi.allocation.graph.GraphConstant;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Table;

import org.graphstream.algorithm.ConnectedComponents;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;
import org.graphstream.graph.implementations.Graphs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AllocationClusterManagerBean extends AbstractManager implements AllocationClusterManager {

	private static final Logger logger = LoggerFactory.getLogger(AllocationClusterManagerBean.class);

    @EJB
    private SchemaHelper helper;
    @EJB
    private BusinessEntityManager businessEntityManager;

	/**
	 * Recomputes clusters over every row that passes the filters: links only for loans in state
	 * 'active', collaterals only when 'activated'. Loans are split into MultiPurposeLine and other
	 * rows by comparing BUSINESS_ENTITY_DESCRIPTOR_ID with the 'cscollateral/MultiPurposeLine'
	 * descriptor.
	 */
	public void defineAllClusters() {
        // The column order must stay loan id, collateral id, link id, parent id, descriptor id,
        // because createGraph reads these positions by index.
        List<Object[]> loanCollateralLinks = runSQLQuery("SELECT "
                + "    lcl.LOAN_ID, lcl.COLLATERAL_ID, lcl.ID, loan.MPL_ID, prod.BUSINESS_ENTITY_DESCRIPTOR_ID FROM "
                + "    " + LoanCollateralLink.class.getAnnotation(Table.class).name() + " lcl JOIN "
                + "    " + BasicLoan.class.getAnnotation(Table.class).name() + " prod on lcl.LOAN_ID = prod.ID "
                + " LEFT JOIN " + BasicLoan.class.getAnnotation(Table.class).name() + " loan on prod.ID = loan.id"
                + " where loan.state = 'active'"
        );
        // Rows are collateral id and asset id; createGraph joins each collateral to its asset.
        List<Object[]> collaterals = runSQLQuery("select t.ID, t.COLLATERAL_ASSET_ID" +
            " from " + Collateral.class.getAnnotation(Table.class).name() + " t" +
                    " where t.state = 'activated'");
        // Rows are loan id and parent id, so loans without any link still become nodes and are
        // tied to their parent.
        List<Object[]> individualLoans = runSQLQuery("select t.ID, t.MPL_ID" +
            " from " + BasicLoan.class.getAnnotation(Table.class).name() + " t" +
            " where t.BUSINESS_ENTITY_DESCRIPTOR_ID <> '" + "cscollateral" + "/" + MultiPurposeLine.class.getSimpleName() + "'" +
                    " and t.state = 'active'");
        // Only the id column is read, so a MultiPurposeLine with no links or children still
        // becomes a single-node component and gets its own cluster.
        List<Object[]> mpls = runSQLQuery("select t.ID, t.MPL_ID" +
                " from " + BasicLoan.class.getAnnotation(Table.class).name() + " t" +
                " where t.BUSINESS_ENTITY_DESCRIPTOR_ID = '" + "cscollateral" + "/" + MultiPurposeLine.class.getSimpleName() + "'" +
                " and t.state = 'active'");
        Graph graph = createGraph(loanCollateralLinks, collaterals, individualLoans, mpls);
        updateCluster(graph);
    }

    /**
     * Each node carries its GraphElement under the "type" attribute, which updateCluster uses to
     * map it back to a table and an id; edges without that attribute only provide connectivity.
     */
    private Graph createGraph(List<Object[]> loanCollateralLinks, List<Object[]> collaterals,
                              List<Object[]> individualLoans, List<Object[]> mpls) {
        // Strict checking is off, so addNode with an id already present returns the existing node
        // instead of throwing; this merges an entity appearing in several rows into one node.
        // Auto-creation of nodes from edges is off.
        Graph graph = new DefaultGraph("graph", false, false);
        for (Object[] loanCollateralLink : loanCollateralLinks) {
            // The loan node's GraphElement comes from the Java class of the descriptor in column 4
            // rather than being fixed to LOAN.
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById((String) loanCollateralLink[4]);
            GraphElement graphElement = GraphElement.byEntityClass(businessEntityDescriptor.getJavaClass());
            Node node1 = graph.addNode(graphElement.getElementId(loanCollateralLink[0]));
            node1.setAttribute("type", graphElement);
            Node node2 = graph.addNode(GraphElement.COLLATERAL.getElementId(loanCollateralLink[1]));
            node2.setAttribute("type", GraphElement.COLLATERAL);
            Edge edge = graph.addEdge(GraphElement.LOAN_COLLATERAL_LINK.getElementId(loanCollateralLink[2]), node1, node2);
            // With strict checking off, addEdge can return null instead of throwing, so the type
            // is set only on a returned edge.
            if (edge != null)
                edge.setAttribute("type", GraphElement.LOAN_COLLATERAL_LINK);
            // Column 3 is the loan's parent id; when present, the loan is tied to that parent
            // node, so loans under one parent fall into the same component.
            if (loanCollateralLink[3] != null) {
                Node node3 = graph.addNode(GraphElement.MPL.getElementId(loanCollateralLink[3]));
                node3.setAttribute("type", GraphElement.MPL);
                Edge edge1 = graph.addEdge("pl" + node1.getId() + "l" + node3.getId(), node1, node3);
                if (edge1 != null)
                    edge1.setAttribute("type", GraphElement.LOAN_PARENT_LOAN);
            }
        }

        for (Object[] mpl : mpls) {
            Node node = graph.addNode(GraphElement.MPL.getElementId(mpl[0]));
            node.setAttribute("type", GraphElement.MPL);
        }

        for (Object[] collateral : collaterals) {
            Node node1 = graph.addNode(GraphElement.COLLATERAL.getElementId(collateral[0]));
            node1.setAttribute("type", GraphElement.COLLATERAL);
            Node node2 = graph.addNode(GraphElement.ASSET.getElementId(collateral[1]));
            node2.setAttribute("type", GraphElement.ASSET);
            // This edge gets no type attribute, so it joins collateral and asset into one
            // component, but updateCluster writes no id for the edge itself.
            graph.addEdge(node1.getId() + node2.getId(), node1, node2);
        }

        for (Object[] individualLoan : individualLoans) {
            Node childNode = graph.addNode(GraphElement.LOAN.getElementId(individualLoan[0]));
            childNode.setAttribute("type", GraphElement.LOAN);
            if (individualLoan[1] != null) {
                Node parentNode = graph.addNode(GraphElement.MPL.getElementId(individualLoan[1]));
                parentNode.setAttribute("type", GraphElement.MPL);
                Edge edge = graph.addEdge("pl" + parentNode.getId() + "l" + childNode.getId(), parentNode, childNode);
                if (edge != null)
                    edge.setAttribute("type", GraphElement.LOAN_PARENT_LOAN);
            }
        }
        return graph;
    }

    /**
     * Every call saves new AllocationCluster rows for all components of the given graph. The
     * returned map lists, per new cluster, the ids of each GraphElement kind it holds;
     * updateClusterOnJoin searches it to find the connection's cluster.
     */
    private Map<AllocationCluster, Map<GraphElement, List<Long>>> updateCluster(Graph graph) {
        ConnectedComponents connectedComponents = new ConnectedComponents(graph);
        connectedComponents.compute();
        connectedComponents.setCountAttribute("countAttr");

        Map<AllocationCluster, Map<GraphElement, List<Long>>> graphElementByClusterId = Maps.newHashMap();

        int i=0;
        ArrayList<ConnectedComponents.ConnectedComponent> connectedComponentList = Lists.newArrayList(connectedComponents);
        System.out.println("cluster count: " + connectedComponentList.size());
        for (ConnectedComponents.ConnectedComponent connectedComponent : connectedComponentList) {
            Map<GraphElement, List<Long>> entityIdsByNodeType = Maps.newHashMap();
            // One new cluster is saved per component in the system context and becomes the key for
            // that component's ids.
            graphElementByClusterId.put(save(new AllocationCluster(), GraphConstant.SYSTEM_CONTEXT), entityIdsByNodeType);

			for (Node node : Lists.newArrayList(connectedComponent)) {
				GraphElement nodeType = (GraphElement) node.getAttribute("type");
				// Kinds without a table name are graph-only and are skipped, as are untyped edges
				// below.
				if (nodeType.getTableName() != null) {
                    List<Long> entityIds = entityIdsByNodeType.get(nodeType);
                    if (entityIds == null) {
                        entityIds = Lists.newArrayList();
                        entityIdsByNodeType.put(nodeType, entityIds);
                    }
                    // getEntityId takes the numeric id back out of the node id built by
                    // getElementId.
                    entityIds.add(nodeType.getEntityId(node.getId()));
				}
			}

			for (Edge edge : Lists.newArrayList(connectedComponent.getEachEdge())) {
				GraphElement edgeType = (GraphElement) edge.getAttribute("type");
				if (edgeType != null && edgeType.getTableName() != null) {
                    List<Long> entityIds = entityIdsByNodeType.get(edgeType);
                    if (entityIds == null) {
                        entityIds = Lists.newArrayList();
                        entityIdsByNodeType.put(edgeType, entityIds);
                    }
                    entityIds.add(edgeType.getEntityId(edge.getId()));
				}
			}
            logger.info("Connected comp pre proc: " + i++);
		}
        // Flushing here writes the saved clusters before the native updates below reference their
        // ids.
        getCrudManager().getEntityManager().flush();

        i = 0;
        for (Map.Entry<AllocationCluster, Map<GraphElement, List<Long>>> clusterIdGraphElement : graphElementByClusterId.entrySet()) {
            Map<GraphElement, List<Long>> entityIdByNodeType = clusterIdGraphElement.getValue();
            AllocationCluster cluster = clusterIdGraphElement.getKey();
            for (Map.Entry<GraphElement, List<Long>> nodeTypeEntityIds : entityIdByNodeType.entrySet()) {
                if (nodeTypeEntityIds.getKey().getTableName() == null)
                    continue;
                logger.debug("Entity {} ids {} set actualResult null!", nodeTypeEntityIds.getKey().getTableName(), nodeTypeEntityIds.getValue());
                // Ids are updated in chunks of at most 999 so each IN list stays under 1000
                // entries. For example, 2,500 loan ids give chunks of 999, 999 and 502, hence
                // three UPDATE statements.
                List<List<Long>> partitions = Lists.partition(nodeTypeEntityIds.getValue(), 999);
                for (List<Long> ids : partitions) {
                    GraphElement graphElement = nodeTypeEntityIds.getKey();
                    // LOAN and MPL both live in the BasicLoan table, so their updates use its
                    // table name instead of the element's own.
                    String tableName = EnumSet.of(GraphElement.LOAN, GraphElement.MPL).contains(graphElement) ?
                            BasicLoan.class.getAnnotation(Table.class).name() :
                            graphElement.getTableName();
                    executeNativeSql(String.format("update %s x set x.ALLOCATION_CLUSTER_ID = %s %s where x.id in" +
                                    " (%s)", tableName,
                            cluster.getId(), setActualResultNull(graphElement),
                            StringUtils.collectionToCommaDelimitedString(ids)
                    ));
                }
            }
            logger.info("Processed cluster: " + i++);
        }
        return graphElementByClusterId;
    }

    /**
     * Returns the extra SET fragment that clears ACTUAL_RESULT_ID for loans, MultiPurposeLines,
     * assets and collaterals; links get an empty string and keep theirs.
     */
    private String setActualResultNull(GraphElement graphElement) {
        return EnumSet.of(GraphElement.MPL, GraphElement.LOAN, GraphElement.ASSET, GraphElement.COLLATERAL).contains(graphElement) ? ", x.ACTUAL_RESULT_ID = null" : "";
    }

	/**
	 * Flushes so pending changes are written before the query. It then loads the cluster with its
	 * loans, collaterals and assets, each with actualResult, and its links with loan and
	 * collateral. distinct removes the duplicate roots produced by the fetch joins.
	 */
	public AllocationCluster findAllocationClusterEager(Long clusterId) {
        getCrudManager().getEntityManager().flush();
        return runJPQLQueryWithSingleResult("select distinct c"
                + " from AllocationCluster c left join fetch c.loans loans  "
                + " left join fetch loans.actualResult "
                + " left join fetch c.collaterals collaterals  "
                + " left join fetch collaterals.actualResult "
                + " left join fetch c.collateralAssets collateralAssets  "
                + " left join fetch collateralAssets.actualResult "
                + " left join fetch c.loanCollateralLinks lcl "
                + "left join fetch lcl.loan left join fetch lcl.collateral "
                + " where c.id = ?"
                , AllocationCluster.class, clusterId);
	}

    @Override
    public AllocationCluster findAllocationClusterEagerForCollateral(Collateral collateral) {
        // Flushes for the same reason, then finds the cluster whose collaterals include the given
        // collateral and fetches that collection.
        getCrudManager().getEntityManager().flush();
        return runJPQLQueryWithSingleResult("select distinct ac"
                        + " from AllocationCluster ac left join fetch ac.collaterals collaterals"
                        + " where collaterals = ?"
                , AllocationCluster.class, collateral);
    }

    @Override
    public AllocationCluster findAllocationClusterEagerWithLinks(Long clusterId) {
        // Fetches only the links and their loans.
        getCrudManager().getEntityManager().flush();
        return runJPQLQueryWithSingleResult("select distinct ac"
                        + " from AllocationCluster ac left join fetch ac.loanCollateralLinks lcl"
                        + " left join fetch lcl.loan"
                        + " where ac.id = ?"
                , AllocationCluster.class, clusterId);
    }

	public AllocationCluster findAllocationClusterEagerForCollateralAsset(CollateralAsset collateralAsset) {
        // Matches by collateral asset and fetches both the collaterals and the assets of the
        // cluster.
        getCrudManager().getEntityManager().flush();
        return runJPQLQueryWithSingleResult("select distinct c"
                + " from AllocationCluster c left join fetch c.collaterals collaterals"
                + " left join fetch c.collateralAssets collateralAssets"
                + " where collateralAssets = ?"
                , AllocationCluster.class, collateralAsset);
	}

    /**
     * Builds a graph for a single entity. Its getObjectArrayRepresentation row goes into the list
     * matching its class, so it must follow the column layout of the corresponding SQL rows; the
     * other lists stay empty.
     */
    private Graph createGraph(AllocationClusteredEntity entity) {
        Class<? extends BaseEntity> originalClass = EntityUtil.getOriginalClass((BaseEntity) entity);
        List<Object[]> loanCollateralLinks = LoanCollateralLink.class.isAssignableFrom(originalClass) ?
                Lists.<Object[]>newArrayList(entity.getObjectArrayRepresentation()) : Lists.<Object[]>newArrayList();
        List<Object[]> collaterals = Collateral.class.isAssignableFrom(originalClass) ?
                Lists.<Object[]>newArrayList(entity.getObjectArrayRepresentation()) : Lists.<Object[]>newArrayList();
        List<Object[]> loans = BasicLoan.class.isAssignableFrom(originalClass) ?
                Lists.<Object[]>newArrayList(entity.getObjectArrayRepresentation()) : Lists.<Object[]>newArrayList();
        List<Object[]> mpls = MultiPurposeLine.class.isAssignableFrom(originalClass) ?
                Lists.<Object[]>newArrayList(entity.getObjectArrayRepresentation()) : Lists.<Object[]>newArrayList();

        return createGraph(loanCollateralLinks, collaterals, loans, mpls);
    }

    @Override
	public void updateClusterOnJoin(AllocationClusteredConnection connection) {
		AllocationClusteredEntity e0 = connection.getClusteredEntity0();
		AllocationClusteredEntity e1 = connection.getClusteredEntity1();
		if ((e0 instanceof AttachableToModel && ((AttachableToModel) e0).isTerminated())
			|| (e1 instanceof AttachableToModel && ((AttachableToModel) e1).isTerminated()))
			return;
		if (e1 == null || isACluster(e0, e1)) {
			connection.setAllocationCluster(e0.getAllocationCluster());
			return;
		}
        // Each side's graph comes from its stored cluster, or from the entity alone when it has
        // none yet.
        Graph cluster1 = e0.getAllocationCluster() == null ? createGraph(e0) : createGraphByAllocationCluster(e0.getAllocationCluster());
        Graph cluster2 = e1.getAllocationCluster() == null ? createGraph(e1) : createGraphByAllocationCluster(e1.getAllocationCluster());

        // mergeIn copies cluster2's elements into cluster1, so the rest works on one graph.
        Graphs.mergeIn(cluster1, cluster2);
        Node node0 = cluster1.getNode(GraphElement.byEntity((BusinessEntityHolder) e0).getElementId(e0.getId()));
        Node node1 = cluster1.getNode(GraphElement.byEntity((BusinessEntityHolder) e1).getElementId(e1.getId()));
        // If either entity's node is missing from the merged graph, nothing is regrouped and the
        // connection takes e0's cluster.
        if (node0 != null && node1 != null) {
            GraphElement connectionElement = GraphElement.LOAN_COLLATERAL_LINK;
            // The new edge has no type attribute, so updateCluster writes no cluster id for the
            // connection. The connection's cluster is assigned instead from findCluster, using the
            // component that holds entity 0.
            cluster1.addEdge(connectionElement.getElementId(connection.getId()), node0, node1);
            Map<AllocationCluster, Map<GraphElement, List<Long>>> allocationClusterMapMap = updateCluster(cluster1);
            connection.setAllocationCluster(findCluster(allocationClusterMapMap, connection.getClusteredEntity0().getId(), connection.getClusteredEntity0().getGraphElement()));
        } else
            connection.setAllocationCluster(e0.getAllocationCluster());
    }

    /**
     * Returns the first cluster whose ids for the given kind contain elementId; otherwise it
     * returns whichever key the HashMap iterates first. The map is not empty when called from
     * updateClusterOnJoin, because node0 exists and so at least one component is saved.
     */
    private AllocationCluster findCluster(Map<AllocationCluster, Map<GraphElement, List<Long>>> clusters, Long elementId, GraphElement graphElement) {
        AllocationCluster allocationCluster = clusters.keySet().iterator().next();
        for (Map.Entry<AllocationCluster, Map<GraphElement, List<Long>>> allocationClusterMapEntry : clusters.entrySet()) {
            List<Long> elemntIds = allocationClusterMapEntry.getValue().get(graphElement);
            if (elemntIds != null && elementId != null && elemntIds.contains(elementId)) {
                allocationCluster = allocationClusterMapEntry.getKey();
                break;
            }
        }
        return allocationCluster;
    }

    @Override
	public void updateClusterOnSplit(AllocationClusteredEntity e0, AllocationClusteredEntity e1) {
		if (isACluster(e0, e1)) {
            Graph graph = createGraphByAllocationCluster(e0.getAllocationCluster());
            graph.removeEdge(GraphElement.byEntity((BusinessEntityHolder) e0).getElementId(e0.getId()), GraphElement.byEntity((BusinessEntityHolder) e1).getElementId(e1.getId()));
            updateCluster(graph);
		}
	}

	@Override
	public <E extends AllocationClusteredEntity> E findEagerlyAllocationCluster(E entity) {
        // The implementation's simple class name serves as the JPQL entity name, and the result
        // class is cast to Class<E> unchecked.
        AuditedEntity e = (AuditedEntity) CollateralAssetBatchHelper.getImplementation(entity);
        return runJPQLQueryWithSingleResult("select x from " + e.getClass().getSimpleName() +
						" x left join fetch x.allocationCluster c" +
						" where x.id = ?"
				, (Class<E>) e.getClass(), entity.getId());
	}

	/**
	 * Loads in one query everything fetched for the entity's cluster: loans with main debtors, and
	 * links with loan, debtor, collateral, asset and collateralTypeSettings. Unlike the other
	 * cluster finders it does not flush, and the entity must already have a cluster.
	 */
	public AllocationCluster findClusterForAllocationRun(AllocationClusteredEntity clusteredEntity) {
        return runJPQLQueryWithSingleResult("select distinct c"
                + " from AllocationCluster c left join fetch c.loans loans "
                + " left join fetch loans.mainDebtor md "
                + " left join fetch c.loanCollateralLinks lcl "
                + " left join fetch lcl.loan loan "
                + " left join fetch loan.mainDebtor mdx "
                + " left join fetch lcl.collateral coll "
                + " left join fetch coll.collateralAsset asset "
                + " left join fetch  asset.collateralTypeSettings "
                + " where c.id = ?"
                , AllocationCluster.class, clusteredEntity.getAllocationCluster().getId());
	}

    /**
     * Reloads a stored cluster's members with the same row layouts used by defineAllClusters. Rows
     * are selected by ALLOCATION_CLUSTER_ID with the terminated-state filters instead of requiring
     * active state. Links are also dropped when their collateral is terminated.
     */
    private Graph createGraphByAllocationCluster(AllocationCluster cluster) {
        List<Object[]> loanCollateralLinks = runSQLQuery("SELECT "
                + "lcl.LOAN_ID, lcl.COLLATERAL_ID, lcl.ID, loan.MPL_ID, loan.BUSINESS_ENTITY_DESCRIPTOR_ID FROM "
                + "    " + LoanCollateralLink.class.getAnnotation(Table.class).name() + " lcl JOIN "
                + BasicLoan.class.getAnnotation(Table.class).name() + " loan on lcl.LOAN_ID = loan.ID "
                + " JOIN " + Collateral.class.getAnnotation(Table.class).name() + " coll on lcl.COLLATERAL_ID = coll.id"
                + " where lcl.ALLOCATION_CLUSTER_ID = ? and coll.state <> 'terminated'", cluster.getId());
        List<Object[]> collaterals = runSQLQuery("select ID, COLLATERAL_ASSET_ID" +
                " from " + Collateral.class.getAnnotation(Table.class).name() +
                " where ALLOCATION_CLUSTER_ID = ? and state <> 'terminated'", cluster.getId());
        List<Object[]> individualLoans = runSQLQuery("select t.ID, t.MPL_ID" +
                " from " + BasicLoan.class.getAnnotation(Table.class).name() + " t" +
                " where t.BUSINESS_ENTITY_DESCRIPTOR_ID <> '" + "cscollateral" + "/" + MultiPurposeLine.class.getSimpleName() + "'" +
                " and t.ALLOCATION_CLUSTER_ID = ? and t.state <> 'Terminated'", cluster.getId());
        List<Object[]> mpls = runSQLQuery("select t.ID, t.MPL_ID" +
                " from " + BasicLoan.class.getAnnotation(Table.class).name() + " t" +
                " where t.BUSINESS_ENTITY_DESCRIPTOR_ID = '" + "cscollateral" + "/" + MultiPurposeLine.class.getSimpleName() + "'" +
                " and t.ALLOCATION_CLUSTER_ID = ? and t.state <> 'Terminated'", cluster.getId());
        return createGraph(loanCollateralLinks, collaterals, individualLoans, mpls);
    }

    /**
     * Both entities need a cluster with an id. The ids are compared via longValue because == on
     * two Long objects would compare references.
     */
    private boolean isACluster(AllocationClusteredEntity e1, AllocationClusteredEntity e2) {
		return e1 != null && e2 != null && e1.getAllocationCluster() != null && e2.getAllocationCluster() != null
				&& e1.getAllocationCluster().getId() != null && e2.getAllocationCluster().getId() != null
				&& e1.getAllocationCluster().getId().longValue() == e2.getAllocationCluster().getId().longValue();
	}
}
