/*
 * Checks the graph structure the allocation graph manager builds for a loan as a signed-in user.
 * It covers the loan, collateral and asset nodes with their display templates, link data
 * attributes, item info and classes, plus the edges and their deletion label. The fixture is a
 * loan, a functional unit asset with subtype settings, an activated collateral and a link, all in
 * one cluster. The structure is requested with an execution context built from the authenticated
 * user's id, and an @After method clears the thread-local execution context after each test.
 */
package cz.talberia.colmanejb.allocation.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.graph.shared.AllocationGraphEdge;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

/** The nodes and edges of a cluster's allocation graph as the graph screen gets them after the sign-in. */
public class AllocationGraphElementConverterBeanTest {

    /**
     * Resets the thread-local execution context to null after each test, so no context stays on
     * the thread for later tests.
     */
    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void loanCollateralAndAssetOfAClusterAreDrawnWithTheirValuesLinksAndEdgeMenus() throws Exception {
        ContainerTestSupport.context();
        // The context is built from the id the login handler returns, not from the system context
        // used for the saves, so the structure is built as for that user.
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        PartnerLoanRole debtor = new PartnerLoanRole();
        debtor.setPartner(crud.save(new Person(), ContainerTestSupport.systemContext()));
        // The loan number and the current limit of 1,000,000 CZK are what the loan node's template
        // is checked for.
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setLoanNumber("T25-AG-L1");
        loan.setCurrentLimit(new BigDecimal("1000000"));
        loan.setCurrency("CZK");
        loan.setMainDebtor(debtor);
        loan.setAllocationCluster(cluster);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        // The code RE01 on the subtype settings is expected at the front of the asset template as
        // "RE01 - ".
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setCollateralCode("RE01");
        // A functional unit asset with base value 2,500,000 CZK. Its asset ID is checked in the
        // collateral's links and its name in the asset's item info.
        FunctionalUnit asset = new FunctionalUnit();
        asset.setAssetId("T25-AG-A1");
        asset.setAssetName("Byt 3+1 Praha");
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        asset.setBaseValue(new BigDecimal("2500000"));
        asset.setCurrency("CZK");
        asset.setAllocationCluster(cluster);
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // The collateral's ID is what the loan node lists under collateral-links.
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralID("T25-AG-C1");
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(cluster);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());

        // A fresh rule-firing context is passed along with the user's context.
        AllocationGraphStructure structure = ContainerTestSupport.lookup("AllocationGraphManagerBean", AllocationGraphManager.class)
                .getStructure(loan, ctx, new RuleFiringContextImpl());

        // Loan nodes are looked up under the DIRECTLY_SECURED_LOANS group rather than LOAN, with
        // the element id that GraphElement.LOAN derives from the loan id.
        AllocationGraphNode loanNode = structure.getNode(GraphElement.DIRECTLY_SECURED_LOANS.name(), GraphElement.LOAN.getElementId(loan.getId()));
        // Amounts are expected with spaces between groups of three digits, a comma before two
        // decimals, and the currency code after. The template itself serves as the failure
        // message.
        assertTrue(loanNode.template, loanNode.template.contains("T25-AG-L1") && loanNode.template.contains("1 000 000,00 CZK"));
        // Link attributes name the linked elements by business IDs: the collateral ID on the loan,
        // and the loan number and asset ID on the collateral.
        assertEquals("T25-AG-C1", loanNode.dataAttributes.get("collateral-links"));
        AllocationGraphNode collateralNode = structure.getNode(GraphElement.COLLATERAL.name(), GraphElement.COLLATERAL.getElementId(collateral.getId()));
        assertEquals("T25-AG-L1", collateralNode.dataAttributes.get("loan-links"));
        assertEquals("T25-AG-A1", collateralNode.dataAttributes.get("asset-links"));
        AllocationGraphNode assetNode = structure.getNode(GraphElement.ASSET.name(), GraphElement.ASSET.getElementId(asset.getId()));
        // The asset template must start with the subtype code and a dash, and show the base value
        // 2,500,000 CZK in the same format as the loan limit.
        assertTrue(assetNode.template, assetNode.template.contains("RE01 - ") && assetNode.template.contains("2 500 000,00 CZK"));
        // Item info is keyed by label keys, and the asset name appears under the assetName key.
        assertEquals("Byt 3+1 Praha", assetNode.itemInfo.get("cscollateral/CollateralAssetGen/assetName"));
        // without an allocation run every element is greyed
        assertTrue(loanNode.classes.contains("grey") && collateralNode.classes.contains("grey") && assetNode.classes.contains("grey"));
        // Two edges are expected for the chain of loan, collateral and asset, and each must carry
        // the markForDeletion label key.
        assertEquals(2, structure.edges.size());
        for (AllocationGraphEdge edge : structure.edges) {
            assertEquals("cscollateral/AllocationGraphEdge/markForDeletion", edge.deletionLabel);
        }
    }
}
