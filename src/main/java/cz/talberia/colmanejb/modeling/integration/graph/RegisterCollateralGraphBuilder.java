/*
 * Turns a RegisterCollateralsRequest into a RegisterCollateralGraph in one static pass. Loan and
 * asset nodes are added first, so each collateral can then be linked to them by id. For every
 * collateral, its asset edges are added before its loan edges. Each edge gets its "type" attribute
 * right after creation, and the graph's loan, collateral and key lookups filter on that attribute.
 */
package cz.talberia.colmanejb.modeling.integration.graph;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetIds;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssets;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collaterals;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoans;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

/**
 * Builder of {@link RegisterCollateralGraph}
 */
public class RegisterCollateralGraphBuilder {
    /**
     * Build graph from given request
     * @param request used to build graph
     * @return built graph
     */
    public static RegisterCollateralGraph build(RegisterCollateralsRequest request) {
        // Each call builds a new graph, so nothing is shared between requests.
        RegisterCollateralGraph graph = new RegisterCollateralGraph();
        Loans loans = request.getLoans();
        if (loans != null) {
            for (Loan loan : loans.getLoan()) {
                // addNode reuses an existing node with the same evidence number, so a loan listed
                // twice yields a single node.
                graph.addNode(loan);
            }
        }
        CollateralAssets collateralAssets = request.getCollateralAssets();
        if (collateralAssets != null) {
            for (CollateralAsset collateralAsset : collateralAssets.getCollateralAsset()) {
                graph.addNode(collateralAsset);
            }
        }
        Collaterals collaterals = request.getCollaterals();
        if (collaterals != null) {
            for (Collateral collateral : collaterals.getCollateral()) {
                Node collateralNode = graph.addNode(collateral);
                CollateralAssetIds collateralAssetIds = collateral.getCollateralAssetIds();
                SecuredLoans securedLoans = collateral.getSecuredLoans();
                if (collateralAssetIds != null) {
                    for (CollateralAssetId collateralAssetId : collateralAssetIds.getCollateralAssetId()) {
                        // Asset ids that match no asset in the request's asset list are skipped
                        // without an edge or an error.
                        Node assetNode = graph.getNode(ElementType.ASSET, collateralAssetId.getSourceAssetId());
                        if (assetNode != null) {
                            // The edge id joins the type name, collateral id and asset id;
                            // collateral "C1" with asset "A1" gives "COLLATERAL_ASSET_EDGE_C1_A1".
                            // The graph's addEdge also checks whether the asset was already
                            // reachable and records cycles through it.
                            Edge edge = graph.addEdge(
                                    ElementType.COLLATERAL_ASSET_EDGE.buildId(
                                            collateral.getSourceCollateralId(),
                                            collateralAssetId.getSourceAssetId()
                                    ),
                                    collateralNode,
                                    assetNode
                            );
                            // Without this attribute, getEachCollateralNodeByAssetNode would not
                            // see the edge.
                            edge.setAttribute("type", ElementType.COLLATERAL_ASSET_EDGE);
                        }
                    }
                }
                if (securedLoans != null) {
                    for (SecuredLoan securedLoan : securedLoans.getSecuredLoan()) {
                        // The secured loan's evidence number must match a loan from the request's
                        // loan list, because the looked-up node is passed straight to addEdge.
                        Edge edge = graph.addEdge(
                                ElementType.LOAN_COLLATERAL_EDGE.buildId(
                                        collateral.getSourceCollateralId(),
                                        securedLoan.getLoanId().getEvidenceNumber()
                                ),
                                collateralNode,
                                graph.getNode(ElementType.LOAN, securedLoan.getLoanId().getEvidenceNumber())
                        );
                        // This type lets getEachLoanNodeByCollateralNode and parseLoanKey count
                        // the edge, and the validity check over cycles relies on those lookups.
                        edge.setAttribute("type", ElementType.LOAN_COLLATERAL_EDGE);
                    }
                }
            }
        }

        return graph;
    }
}
