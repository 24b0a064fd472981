/*
 * Builds graphs of loans, collateral and assets for display and trims them. A graph comes from one
 * allocation cluster, from a modeling entity, or from the active-loan clusters of given partners.
 * Filters then drop unsecured child loans, loans outside the display options, components with no
 * loan and unlinked assets. The getStructure methods hand the trimmed graph to the converter to
 * produce a structure. The legal-structure methods return the graph itself and can add terminated
 * loans and collateral links that fall inside a grace period. Steps share state through node
 * attributes such as graphElementData, HIDDEN_ELEMENT, delete_enabled and IS_CROSSED.
 */
package cz.talberia.colmanejb.allocation.graph;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.dto.BasicLoanDTO;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.allocation.graph.ColmanDefaultGraph;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.dto.DisplayViewOptions;
import cz.talberia.colmanejb.modeling.modify.ModelingRuleFunctions;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.graphstream.algorithm.ConnectedComponents;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

@Stateless
public class AllocationGraphManagerBean extends AbstractManager implements AllocationGraphManager {

	@EJB
	private AllocationClusterManager clusterManager;

	@EJB
	private AllocationGraphConverter converter;

	@EJB
	private ModelingManager modelingManager;

	@EJB
	private ChangeItemManager changeItemManager;

	@EJB
	private BasicLoanManager basicLoanManager;

	/**
	 * Reloads the cluster by the id of the entity's cluster and builds its graph. It removes every
	 * unsecured child loan, with no forced-view exceptions, and then converts the graph.
	 */
	public AllocationGraphStructure getStructure(AllocationClusteredEntity clusteredEntity, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {
		AllocationCluster allocationCluster = this.find(AllocationCluster.class, clusteredEntity.getAllocationCluster().getId());
		AllocationGraph graph = converter.allocationClusterToGraph(allocationCluster);
		
		this.filterLoans(graph);

		return converter.graphToStructure(graph, ctx, ruleFiringContext);
	}

	/**
	 * Get graph structure for the DisplayViewOptions object.
	 *
	 * @param displayViewOptions DisplayViewOptions object to store shared child loans after hide rule
	 * @param modelingEntity modeling entity to convert graph
	 * @param ctx
	 * @param ruleFiringContext
	 * @return Graph structure for webdp
	 */
	public AllocationGraphStructure getStructure(DisplayViewOptions displayViewOptions, ModelingEntity modelingEntity, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {
		AllocationGraph mergedClusters = modelingManager.modelingEntityToGraph(modelingEntity);

		// This runs before hiding and filtering remove any nodes, so it can still read the loans
		// that will vanish and record their ids in the options' shared-item list. It records loans
		// flagged HIDDEN_ELEMENT, and unsecured child loans not forced to view, which is the same
		// rule filterLoansUnderMpl applies below.
		for (Node node : mergedClusters.getEachLoanNode()) {
			// The attribute may be absent, and null counts as not hidden.
			Boolean hiddenElement = (Boolean) node.getAttribute("HIDDEN_ELEMENT");
			if (hiddenElement != null && hiddenElement) {
				BasicLoan loan = node.getAttribute("graphElementData");

				displayViewOptions.getSharedItemConnectedLoans().add(loan.getId());
			} else {
				Node parentLoanNode = mergedClusters.getParentLoanNode(node);

				// A loan counts as secured when at least one loan–collateral link edge touches it.
				boolean secured = mergedClusters.getEachLoanCollateralLink(node).iterator().hasNext();
				if (!modelingEntity.getForcedToViewLoanIds().contains(node.getId()) && (parentLoanNode != null) && !secured) {
					BasicLoan loan = node.getAttribute("graphElementData");
					displayViewOptions.getSharedItemConnectedLoans().add(loan.getId());
				}
			}
		}

		// Order matters: hiding first, then view options, then the child-loan filter, then orphan
		// flagging. Orphan flagging therefore sees the graph after every removal.
		modelingManager.applyHiding(mergedClusters, modelingEntity);

		this.applyViewOptions(mergedClusters, modelingEntity, displayViewOptions);
		this.filterLoansUnderMpl(mergedClusters, modelingEntity.getForcedToViewLoanIds());
		this.handlingOrphanedAssetWithoutState(mergedClusters);

		//crossed set up for collateral
		for (Node collateralNode : mergedClusters.getEachNode(GraphElement.COLLATERAL)) {
			Collateral collateral = collateralNode.getAttribute("graphElementData");
			boolean crossed = modelingManager.isCrossed(collateral, modelingEntity);
			collateralNode.setAttribute("IS_CROSSED", new Object[]{crossed});
		}

		AllocationGraphStructure allocationGraphStructure = converter.graphToStructure(mergedClusters, modelingEntity, ctx, ruleFiringContext);

		return allocationGraphStructure;
	}

	/**
	 * Sets delete_enabled on an unlinked asset only if it has no state, is not already deletable,
	 * and nothing reachable from it is deletable. For example, if unlinked assets A and B without
	 * state are connected, A is flagged first. B's search then finds A, so B stays unflagged.
	 */
	public void handlingOrphanedAssetWithoutState(AllocationGraph mergedClusters) {
		for (Node assetNode : mergedClusters.getAssetNodesWithoutLink()) {
			if (assetNode.getAttribute("state") == null &&
					!Boolean.TRUE.equals(assetNode.getAttribute("delete_enabled")) &&
					!findDeletableFlagOnConnectedGraph(mergedClusters, assetNode)) {
				assetNode.setAttribute("delete_enabled", true);
			}
		}
	}

	/**
	 * The breadth-first walk covers the node's whole connected component, starting with the node
	 * itself. It stops at the first node whose delete_enabled is Boolean TRUE. Null or non-Boolean
	 * values count as not deletable.
	 */
	private boolean findDeletableFlagOnConnectedGraph(AllocationGraph graph, Node node) {
		Iterator<Node> bfs = node.getBreadthFirstIterator();
		
		while (bfs.hasNext()) {
			Node next = bfs.next();
			if (Boolean.TRUE.equals(next.getAttribute("delete_enabled"))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Removes unsecured child loans from the graph and returns the removed node ids.
	 */
	@Override
	public List<String> filterLoans(ColmanDefaultGraph graph) {
		// An empty forced-view list means no unsecured child loan is spared.
		return filterLoansUnderMpl(graph, Lists.<String>newArrayList());
	}

	/**
	 * Removes unsecured child loans that are not forced to view from the graph and returns the removed node ids.
	 */
	@Override
	public List<String> filterLoansUnderMpl(ColmanDefaultGraph graph, List<String> forcedToView) {
		// Only child loans, those with a parent loan node, are candidates, so an unsecured
		// top-level loan stays. For example, L2 under parent L1 with no collateral link is removed
		// unless its id is in forcedToView, while L1 stays even with no link. Ids are collected
		// first and removed after the loop.
		List<String> nodesToRemove = Lists.newArrayList();
		
		for (Node loanNode : graph.getEachLoanNode()) {
			Node parentLoanNode = graph.getParentLoanNode(loanNode);
			
			boolean secured = graph.getEachLoanCollateralLink(loanNode).iterator().hasNext();
			if (!forcedToView.contains(loanNode.getId()) && (parentLoanNode != null) && !secured) {
				nodesToRemove.add(loanNode.getId());
			}
		}
		
		graph.removeNodes(nodesToRemove);
		
		return nodesToRemove;
	}

	/**
	 * Returns the distinct clusters of active loans whose main debtor's partner is among the
	 * partners. The left join on the cluster can yield a null entry for a loan without one.
	 */
	public List<AllocationCluster> getDifferentClusters(Iterable<Partner> partners) {
		
		Set<Long> partnerIds = Sets.newHashSet();
		for(Partner p : partners){
			partnerIds.add(p.getId());
		}
		
		// With no ids, an empty list is returned without running any query.
		if(partnerIds.isEmpty())
			return new ArrayList<AllocationCluster>();
		
		String sql = "select distinct a from BasicLoan l left join l.allocationCluster a left join l.mainDebtor debtor left join debtor.partner p where p.id in :ids and l.state  = :state ";

		TypedQuery<AllocationCluster> query = getEntityManager().createQuery(sql, AllocationCluster.class);
		query.setParameter("ids", partnerIds);
		// The state values are literal strings: "active" here, and "Terminated" in the
		// terminated-loan query below.
		query.setParameter("state", "active");
		return query.getResultList();
	}

	@Override
	public AllocationGraph getLegalStructure(Iterable<Partner> partners) {
		// By default terminated elements are stripped.
		return getLegalStructure(partners, false);
	}

	public AllocationGraph getLegalStructure(Iterable<Partner> partners, boolean showTerminatedElements) {
		Collection<AllocationCluster> clusters = getDifferentClusters(partners);

		Set<Long> diffClusterIds = Sets.newHashSet();
		for (AllocationCluster cluster : clusters) {
			// Skips the null cluster that a loan without a cluster yields through the left join.
			if (cluster != null) {
				diffClusterIds.add(cluster.getId());
			}
		}

		AllocationGraph allocationGraph = converter.allocationClusterToGraph(diffClusterIds);

		// When terminated elements are shown, the graph is extended; otherwise
		// removeTerminatedElements strips them.
		if (showTerminatedElements) {
			//only terminated elements within the grace period are added
			SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
			// The period is read as a number of months, since it is applied with Calendar.MONTH
			// below.
			int gracePeriod = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "CostAndRevenue", "terminatedLoanAcceptancePeriodforWorkout");
			
			//gather terminated loans
			
			Set<Long> partnerIds = Sets.newHashSet();
			for (Partner p : partners) {
				partnerIds.add(p.getId());
			}
		
			String sql = "select l from BasicLoan l left join l.mainDebtor debtor left join debtor.partner p where p.id in :ids and l.state  = :state and l.terminationDate is not null";
			TypedQuery<BasicLoan> query = getEntityManager().createQuery(sql, BasicLoan.class);
			query.setParameter("ids", partnerIds);
			query.setParameter("state", "Terminated");
			
			// The cutoff is midnight at the start of today, moved back gracePeriod calendar
			// months. With a period of 3 it lands three months before today's midnight. A
			// terminated loan is added only if its termination date is strictly after the cutoff.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MONTH, -1 * gracePeriod);
			Date graceTime = cal.getTime();
			
			for(BasicLoan terminatedLoan : query.getResultList()){
				if(graceTime.before(terminatedLoan.getTerminationDate())){
					allocationGraph.addLoanProduct(terminatedLoan);
				}
			}
			//gather and add loanCollateralLinks
			
			for(BasicLoan loan : allocationGraph.getLoans()){
				// Runs one query per loan in the graph, covering every loan and not only the
				// terminated ones just added, and turns each link into an edge.
				sql = "from LoanCollateralLink link where link.loan = :loan";
				TypedQuery<LoanCollateralLink> query2 = getEntityManager().createQuery(sql, LoanCollateralLink.class);
				query2.setParameter("loan", loan);
				for(LoanCollateralLink link : query2.getResultList()){
					Collateral collateral = link.getCollateral();
					
					Date validTo = collateral.getValidTo();
					
					// A terminated collateral is skipped unless its validTo is strictly after the
					// cutoff, so one without validTo is always skipped. A collateral that is not
					// terminated is always kept.
					if(collateral.isTerminated() && (validTo == null || !graceTime.before(validTo))){
						continue;
					}

					// If the collateral has no node yet, it is added through the converter and
					// then looked up again so the edge has both ends.
					Node collateralNode = allocationGraph.getNode(collateral.getId(), GraphElement.COLLATERAL);
					if (collateralNode == null) {
						converter.addCollateralToGraph(null, allocationGraph, collateral);
						collateralNode = allocationGraph.getNode(collateral.getId(), GraphElement.COLLATERAL);
					}

					Node loanNode = allocationGraph.getNode(link.getLoan().getId(), link.getLoan().getGraphElement());

					// The edge id is derived from the link id, and its data and type are stored as
					// one-element arrays.
					Edge loanCollateralLinkEdge = allocationGraph.addEdge(GraphElement.LOAN_COLLATERAL_LINK.getElementId(link.getId()), loanNode, collateralNode);
					loanCollateralLinkEdge.setAttribute("graphElementData", new Object[]{link});
					loanCollateralLinkEdge.setAttribute("type", new Object[]{GraphElement.LOAN_COLLATERAL_LINK });

					// TERMINATED takes precedence over DELETED. A live, undeleted link gets no
					// state attribute at all.
					if (collateral.isTerminated() || loan.isTerminated()) {
						loanCollateralLinkEdge.setAttribute("state", new Object[]{AllocationGraphElement.State.TERMINATED});
					} else if (Boolean.TRUE.equals(link.isDeleted())) {
						loanCollateralLinkEdge.setAttribute("state", new Object[]{AllocationGraphElement.State.DELETED});
					}
				}
			}
		} else {
			allocationGraph.removeTerminatedElements();
		}
		return allocationGraph;
	}
	
	public AllocationGraph getStrictLegalStructure(Partner partner) {
		return getStrictLegalStructure(partner, false, new DisplayViewOptions());	
	}
	
	/**
	 * Keeps only the given partner's loans, then prunes in order: collateral left without links,
	 * then assets left with no edges at all. Collateral is pruned after loans so that links lost
	 * with removed loans count. Assets are pruned last so they see the collateral removals.
	 */
	public AllocationGraph getStrictLegalStructure(Partner partner, boolean showTerminatedElements, DisplayViewOptions displayViewOptions) {
		AllocationGraph legalStructure = getLegalStructure(Sets.newHashSet(partner), showTerminatedElements);
		
		Set<String> nodeIdToRemove = Sets.newHashSet();
		for (Node node : legalStructure.getEachLoanNode()) {
			BasicLoan loan = node.getAttribute("graphElementData");
			// Loans of other main debtors, loans without a main debtor or partner, and virtual
			// loans, are removed. For a real foreign loan, its neighbours are first marked
			// IS_CROSSED so the sharing stays visible after the loan is gone.
			if (loan.getMainDebtor() == null || loan.getMainDebtor().getPartner() == null
					|| !loan.getMainDebtor().getPartner().equals(partner) || loan.isVirtual()) {
				if (!loan.isVirtual()) {
					// A removed real loan first marks its neighbours IS_CROSSED. Virtual loans are
					// removed without marking.
					legalStructure.markEachOppositeNode(node, "IS_CROSSED", true);
				}
				
				nodeIdToRemove.add(node.getId());
			}
		}
		legalStructure.removeNodes(nodeIdToRemove);
		nodeIdToRemove.clear();
		
		for (Node collateralNode : legalStructure.getEachNode(GraphElement.COLLATERAL)) {
			// Collateral whose every link went with a removed loan is dropped.
			if (Lists.newArrayList(legalStructure.getEachLoanCollateralLink(collateralNode)).isEmpty()) {
				nodeIdToRemove.add(collateralNode.getId());
			}
		}
		legalStructure.removeNodes(nodeIdToRemove);
		nodeIdToRemove.clear();
		
		for (Node assetNode : legalStructure.getEachNode(GraphElement.ASSET)) {
			// Any edge, not only a loan link, keeps an asset.
			if (Lists.newArrayList(assetNode.getEdgeIterator()).isEmpty()) {
				nodeIdToRemove.add(assetNode.getId());
			}
		}
		legalStructure.removeNodes(nodeIdToRemove);
		
		// The modeling entity is passed as null; applyViewOptions does not read it.
		this.applyViewOptions(legalStructure, null, displayViewOptions);
		
		return legalStructure;
	}

	/**
	 * Alkalmazza a megtekintési paramétereket gráfra
	 *
	 * @param mergedClusters
	 * @param modelingEntity
	 * @param options
	 */
	private void applyViewOptions(AllocationGraph mergedClusters, ModelingEntity modelingEntity, DisplayViewOptions options) {
		// Filtering happens only when the options ask for it. The partners to show are reduced to
		// their cluids for the main-debtor check.
		if (options.getFilterLoans()) {
			List<String> mainDebtorCluids = new ArrayList<String>();
			for (Partner partner : options.getPartnersToShow()) {
				mainDebtorCluids.add(partner.getCluid());
			}

			this.removeLoans(mergedClusters, options.getLoansToShow(), mainDebtorCluids);
		}
	}

	/**
	 * Removes loans not to be shown, components without loans and asset nodes without loan link.
	 *
	 * @param graph
	 * @param loansToShow
	 * @param mainDebtorCluids
	 * @return id of removed nodes
	 */
	public List<String> removeLoans(AllocationGraph graph, Collection<BasicLoan> loansToShow, Collection<String> mainDebtorCluids) {

		// Works in three passes: loans, then loan-less components, then assets without a loan
		// link. The returned list holds ids from the first two passes only.
		Set<String> nodesToRemove = Sets.newHashSet();
		for (Node loanNode : graph.getEachLoanNode()) {

			BasicLoan loan = null;
			Object elementData = loanNode.getAttribute("graphElementData");
			// A node may carry a DTO instead of the loan. The loan is then reloaded by id so the
			// contains check compares entities.
			if (elementData instanceof BasicLoanDTO) {
				Long id = ((BasicLoanDTO) elementData).getId();
				loan = basicLoanManager.findLoanByLoanId(id);

			} else {
				loan = loanNode.getAttribute("graphElementData");
			}

			// A loan is removed if it is not in loansToShow, or if its main debtor's partner has a
			// cluid that is not listed. A listed loan with no main debtor or partner stays.
			if (!loansToShow.contains(loan)) {
				nodesToRemove.add(loanNode.getId());
			} else if ((loan.getMainDebtor() != null && loan.getMainDebtor().getPartner() != null)
					&& (!mainDebtorCluids.contains(loan.getMainDebtor().getPartner().getCluid()))) {
				nodesToRemove.add(loanNode.getId());
			}
		}
		graph.removeNodes(nodesToRemove);

		// Components are computed on the graph after loan removal. A component with no loan loses
		// all its nodes, for example a collateral whose only loan was just removed.
		ConnectedComponents connectedComponents = new ConnectedComponents(graph);
		connectedComponents.setCountAttribute("x");
		connectedComponents.compute();
		for (ConnectedComponents.ConnectedComponent connectedComponent : connectedComponents) {
			if (!ModelingRuleFunctions.containsLoan(connectedComponent)) {
				nodesToRemove.addAll(Sets.newHashSet(Iterables.transform(connectedComponent.getEachNode(), new Function<Node, String>() {
					@Override
					public String apply(Node input) {
						return input.getId();
					}
				})));
			}
		}
		graph.removeNodes(nodesToRemove);

		Set<String> assetNodesWithoutLoanLink = Sets.newHashSet();
		//asset nodes without loan link
		assetNodesWithoutLoanLink.addAll(Sets.newHashSet(Iterables.transform(graph.getAssetNodesWithoutLoanLink(), new Function<Node, String>() {
			@Override
			public String apply(Node input) {
				return input.getId();
			}
		})));
		// Assets without a loan link are removed last, after components are pruned, and their ids
		// are not added to the returned list.
		graph.removeNodes(assetNodesWithoutLoanLink);

		return Lists.newArrayList(nodesToRemove);
	}
}
