/*
 * Applies modeling change items to an allocation graph, with one updater per change item type.
 * Each of the five anonymous AbstractGraphUpdater instances reads its kind of change item, adds
 * nodes and edges or merges a connected subgraph into the graph passed in, and tags elements with
 * "state" and "delete_enabled" attributes. postConstruct registers them in a map keyed by
 * "cscollateral/" plus the change item's simple class name, and getUpdater looks them up by that
 * key. Before postConstruct runs, or for any other key, getUpdater returns null. The updaters
 * share the bean's injected managers and its inherited find method.
 */
package cz.talberia.colmanejb.modeling.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.update.AbstractGraphUpdater;
import cz.talberia.colmanapi.modeling.update.GraphUpdater;

import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.hibernate.Hibernate;

@Stateless
public class GraphUpdaterBean extends AbstractManager implements GraphUpdater {

	@EJB
	protected AllocationClusterManager clusterManager;

	@EJB
	protected AllocationGraphConverter graphConverter;

	protected ModelingManager modelingManager;

	@EJB
	private ChangeItemManager changeItemManager;

	/**
	 * A "new" asset is added as a lone node. An "added" asset has its whole connected graph merged
	 * in, so its existing relations appear as well. Any other change type only gets its state set.
	 */
	private AbstractGraphUpdater assetChangeItemUpdater = new AbstractGraphUpdater<AssetChangeItem>() {

		@Override
		public void updateGraph(AllocationGraph graph, AssetChangeItem changeItem,
				Set<Long> differentClusters, ModelingEntity modelingEntity) {
			CollateralAsset collateralAsset = changeItem.getCollateralAsset();
			Node node = null;
			if ("new".equals(changeItem.getChangeType())) {
				node = graph.addCollateralAsset(changeItem.getCollateralAsset());
				// If AssetChangeItem has a reference to a SynchParentChangeItem then it is not
				// main modeling entity and the delete node is disabled
				node.setAttribute("delete_enabled", changeItem.getSynchParentChangeItem() == null);
			} else if ("added".equals(changeItem.getChangeType())) {
				AllocationGraph connectedGraph = graphConverter.<CollateralAsset>getConnectedGraph(
						collateralAsset, changeItem.getModel());
				Graphs.mergeIn(graph, connectedGraph);
				// The node is looked up again after the merge because it may exist only in the
				// merged graph. It stays null if the connected graph did not contain the asset.
				node = graph.getNode(collateralAsset.getId(), GraphElement.ASSET);
				if (node != null) {
					node.setAttribute("delete_enabled", changeItem.getSynchParentChangeItem() == null);
				}
			}
			// This runs for every change type, so the node's state always follows the change
			// item's type key, even when neither branch matched.
			node = graph.getNode(collateralAsset.getId(), GraphElement.ASSET);
			if (node != null) {
				node.setAttribute("state",
						AllocationGraphElement.State.byKey(changeItem.getChangeType()));
			}
		}
	};

	private AbstractGraphUpdater collateralChangeItemUpdater = new AbstractGraphUpdater<CollateralChangeItem>() {

		@Override
		public void updateGraph(AllocationGraph graph, CollateralChangeItem changeItem,
				Set<Long> differentClusters, ModelingEntity modelingEntity) {
			Collateral collateral = changeItem.getCollateral();
			// The collateral is resolved to its implementation and then loaded if it is an
			// uninitialized Hibernate proxy, before any of its getters are used.
			collateral = EJBHelper.getInstance().getEjb(CSBatchManager.class)
					.getImplementation(collateral);
			if (collateral.getId() != null && !Hibernate.isInitialized(collateral)) {
				// collateral may be an uninitialized proxy, so load it before working with it
				collateral = find(Collateral.class, collateral.getId());
			}

			// Both endpoint nodes are added up front so the "new" branch can link them. Adding
			// them again on merge is left to the graph.
			Node collateralNode = graph.addCollateral(collateral);
			Node assetNode = graph.addCollateralAsset(collateral.getCollateralAsset());
			Edge edge = null;
			if ("new".equals(changeItem.getChangeType())) {
				collateralNode = graph.addCollateral(changeItem.getCollateral());
				// In the "new" branch the edge id is "c" + collateral node id + "a" + asset node
				// id, and the edge runs from the asset to the collateral.
				edge = graph
						.addEdge("c" + collateralNode.getId() + "a" + assetNode.getId(), assetNode, collateralNode);
				collateralNode
						.setAttribute("delete_enabled", changeItem.getSynchParentChangeItem() == null);
			} else if ("added".equals(changeItem.getChangeType())) {
				AllocationCluster cluster = null;
				// The cluster comes from the collateral when it has one, otherwise from its asset.
				// Either entity is reloaded eagerly when its cluster is still a lazy proxy, and
				// the reload replaces the local reference.
				if (collateral.getAllocationCluster() != null) {
					if (!Hibernate.isInitialized(collateral.getAllocationCluster())) {
						collateral = clusterManager.<Collateral>findEagerlyAllocationCluster(collateral);
					}
					cluster = collateral.getAllocationCluster();
				} else {
					CollateralAsset asset = null;
					if (!Hibernate.isInitialized(collateral.getCollateralAsset().getAllocationCluster())) {
						asset = clusterManager.<CollateralAsset>findEagerlyAllocationCluster(collateral
								.getCollateralAsset());
					} else {
						asset = collateral.getCollateralAsset();
					}
					cluster = asset.getAllocationCluster();
				}
				// Collateral may not be in an allocation cluster
				AllocationGraph connectedGraph = cluster == null ? new AllocationGraph("connectedGraph")
						: graphConverter.allocationClusterToGraph(cluster, changeItem.getModel());
				Node connectedCollateralNode = connectedGraph.addCollateral(collateral);
				Node connectedAssetNode = connectedGraph.addCollateralAsset(collateral
						.getCollateralAsset());
				// This edge is created in connectedGraph, with an id that is the plain
				// concatenation of both node ids. After mergeIn, the same id is used to find it in
				// the target graph.
				edge = connectedGraph.addEdge(connectedCollateralNode.getId()
						+ connectedAssetNode.getId(), connectedCollateralNode, connectedAssetNode);
				collateralNode
						.setAttribute("delete_enabled", changeItem.getSynchParentChangeItem() == null);
				Graphs.mergeIn(graph, connectedGraph);
			}
			// The edge is marked NEW only when the collateral is not in "preactivated",
			// "activated" or "terminated". For example, an "activated" collateral leaves the edge
			// unmarked.
			if (edge != null
					&& !Lists.newArrayList("preactivated", "activated",
							"terminated").contains(collateral.getState())) {
				// Edge belongs to the source graph in the "added" case, so the attribute is set on
				// the same-id edge in the target graph.
				graph.getEdge(edge.getId()).setAttribute("state",
						AllocationGraphElement.State.NEW);
			}

			collateralNode = graph.getNode(collateral.getId(), GraphElement.COLLATERAL);
			if (collateralNode != null) {
				collateralNode.setAttribute("state",
						AllocationGraphElement.State.byKey(changeItem.getChangeType()));
			}
		}
	};

	private AbstractGraphUpdater loanChangeItemUpdater = new AbstractGraphUpdater<LoanChangeItem>() {

		@Override
		public void updateGraph(AllocationGraph graph, LoanChangeItem changeItem,
				Set<Long> differentClusters, ModelingEntity modelingEntity) {
			// The persisted change item is used when one exists for this id. Otherwise the passed
			// instance is kept.
			LoanChangeItem loanChangeItem = find(LoanChangeItem.class, changeItem.getId());
			changeItem = loanChangeItem != null ? loanChangeItem : changeItem;
			// The provider is bound to the change item's model, so the child loans of a
			// multi-purpose line include links that exist only in that model.
			ModelingChildLoansProvider childLoansProvider = new ModelingChildLoansProvider(changeItemManager,
					changeItem.getModel());
			BasicLoan loan = changeItem.getLoan();
			loan = EJBHelper.getInstance().getEjb(CSBatchManager.class)
					.getImplementation(loan);

			if (loan.getId() != null) {
				BasicLoan persistedLoan = find(BasicLoan.class, loan.getId());
				if (persistedLoan != null) {
					loan = persistedLoan;
				}
			}
			// The node type is MPL when the loan's descriptor id matches MultiPurposeLine's, and
			// LOAN otherwise. Both lookups below must use this same type to find the node.
			GraphElement loanElement = CSCollateralModuleConstant.getDescriptorId(MultiPurposeLine.class)
					.equals(loan.getBusinessEntityDescriptorId()) ? GraphElement.MPL : GraphElement.LOAN;

			Node node = null;
			if ("new".equals(changeItem.getChangeType())) {
				node = graph.addLoanProduct(loan, childLoansProvider);
				// Unlike assets and collaterals, loan nodes are always deletable, whatever their
				// synch parent.
				node.setAttribute("delete_enabled", true);
			} else if ("added".equals(changeItem.getChangeType())
					|| "selectedLoan".equals(changeItem.getChangeType())) {
				// The merge is skipped when the loan's cluster id is in differentClusters and the
				// change item belongs to the current modelingEntity. For example, cluster 7 in the
				// set with the same model means only the node already in the graph is updated. A
				// loan without a cluster is always merged.
				boolean processedCluster = loan.getAllocationCluster() != null
						&& differentClusters.contains(loan.getAllocationCluster().getId())
						&& changeItem.getModel().equals(modelingEntity);
				if (!processedCluster) {
					AllocationGraph connectedGraph = graphConverter.<BasicLoan>getConnectedGraph(loan,
							changeItem.getModel());
					Graphs.mergeIn(graph, connectedGraph);
				}
				node = graph.getNode(loan.getId(), loanElement);
				if (node != null) {
					node.setAttribute("delete_enabled", true);
				}
			}
			node = graph.getNode(loan.getId(), loanElement);
			if (node != null) {
				node.setAttribute("state",
						AllocationGraphElement.State.byKey(changeItem.getChangeType()));
			}
		}
	};

	private AbstractGraphUpdater relationChangeItemUpdater = new AbstractGraphUpdater<RelationChangeItem>() {

		@Override
		public void updateGraph(AllocationGraph mergedClusters, RelationChangeItem relationChangeItem,
				Set<Long> differentClusters, ModelingEntity modelingEntity) {
			// The loan's graph element decides the loan node's id format, so edges are found for
			// both plain loans and MPLs.
			GraphElement loanElement = relationChangeItem.getBasicLoan().getGraphElement();

			// For "deleted", the loan–collateral edge is marked DELETED. The collateral–asset edge
			// is marked too, but only when the collateral is marked for termination. Nodes missing
			// from the graph are skipped silently.
			if ("deleted".equals(relationChangeItem.getChangeType())) {
				String collateralNodeId = GraphElement.COLLATERAL.getElementId(relationChangeItem
						.getCollateral().getId());
				String assetNodeId = GraphElement.ASSET.getElementId(relationChangeItem.getCollateral()
						.getCollateralAsset().getId());
				String loanNodeId = loanElement.getElementId(relationChangeItem.getBasicLoan().getId());

				Node collateralNode = mergedClusters.getNode(collateralNodeId);
				if (collateralNode != null) {
					Edge edgeBetween = collateralNode.getEdgeBetween(loanNodeId);
					if (edgeBetween != null) {
						edgeBetween.setAttribute("state",
								AllocationGraphElement.State.DELETED);
					}
					if (assetNodeId != null
							&& (edgeBetween = collateralNode.getEdgeBetween(assetNodeId)) != null) {
						// The "graphElementData" attribute holds the domain object the node was
						// built from, here the Collateral.
						Collateral collateral = (Collateral) collateralNode.getAttribute("graphElementData");
						if (collateral.isMarkedForTermination()) {
							edgeBetween.setAttribute("state",
									AllocationGraphElement.State.DELETED);
						}
					}
				}
			} else if ("created".equals(relationChangeItem.getChangeType())) {
				Node loanNode = mergedClusters.getNode(relationChangeItem.getBasicLoan().getId(),
						loanElement);
				Node collateralNode = mergedClusters.getNode(relationChangeItem.getCollateral().getId(),
						GraphElement.COLLATERAL);
				if (collateralNode != null && loanNode != null) {
					Edge edge = mergedClusters.addEdge(loanNode.getId() + collateralNode.getId(), loanNode,
							collateralNode);
					if (edge != null) {
						edge.setAttribute("state",
								AllocationGraphElement.State.NEW);
					}
				}
			}
		}
	};

	private AbstractGraphUpdater loanMplChangeItemUpdater = new AbstractGraphUpdater<LoanMplChangeItem>() {

		@Override
		public void updateGraph(AllocationGraph graph, LoanMplChangeItem changeItem,
				Set<Long> differentClusters, ModelingEntity modelingEntity) {
			// Items missing either the child loan or the MPL are ignored. Otherwise both loans are
			// added, without a child loan provider, and linked child→MPL.
			if (changeItem.getChildLoan() != null && changeItem.getMpl() != null) {
				Node loanNode = graph.addLoanProduct(changeItem.getChildLoan());
				Node mplNode = graph.addLoanProduct(changeItem.getMpl());
				Edge edge = graph.addEdge(mplNode.getId() + loanNode.getId(), loanNode, mplNode);
				// Only "created" yields NEW. Every other change type marks the edge DELETED.
				edge.setAttribute(
						"state",
						changeItem.getChangeType().equals("created") ? AllocationGraphElement.State.NEW
								: AllocationGraphElement.State.DELETED);
			}
		}
	};

	/**
	 * Keys are "cscollateral/" plus a change item's simple class name, e.g.
	 * "cscollateral/LoanChangeItem". It is filled only by postConstruct.
	 */
	private Map<String, AbstractGraphUpdater> map = Maps.newHashMap();

	@PostConstruct
	public void postConstruct() {
		map.put("cscollateral" + "/" + LoanChangeItem.class.getSimpleName(),
				loanChangeItemUpdater);
		map.put("cscollateral" + "/" + RelationChangeItem.class.getSimpleName(),
				relationChangeItemUpdater);
		map.put("cscollateral" + "/" + AssetChangeItem.class.getSimpleName(),
				assetChangeItemUpdater);
		map.put("cscollateral" + "/" + CollateralChangeItem.class.getSimpleName(),
				collateralChangeItemUpdater);
		map.put("cscollateral" + "/" + LoanMplChangeItem.class.getSimpleName(),
				loanMplChangeItemUpdater);
	}

	/**
	 * Returns null for a descriptor id with no registered updater, so callers must handle a
	 * missing updater.
	 */
	@Override
	public <E extends ChangeItem> AbstractGraphUpdater getUpdater(String businessEntityDescriptorId) {
		return map.get(businessEntityDescriptorId);
	}
}
