/*
 * Checks that the legal structure of a list of partners holds only what hangs on loans of those
 * partners. Two partners each get an active loan secured by a collateral on an asset, each in a
 * cluster of its own. Asking for one partner must yield that loan's three elements and nothing of
 * the other partner's.
 */
package cz.talberia.colmanejb.allocation.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class AllocationGraphManagerBeanTest {

    @Test
    public void legalStructureOfAPartnerHoldsTheClustersOfItsActiveLoansOnly() throws Exception {
        // Both partners are bare saved persons, and only their loans tie them to a structure.
        Person partner = ContainerTestSupport.crud().save(new Person(), ContainerTestSupport.systemContext());
        Person other = ContainerTestSupport.crud().save(new Person(), ContainerTestSupport.systemContext());
        // Each call returns the collateral, from which the test reaches its asset.
        Collateral collateral = securedLoan(partner);
        Collateral othersCollateral = securedLoan(other);

        // The explicit type argument makes the list a List<Partner> while holding the Person.
        AllocationGraph graph = ContainerTestSupport.lookup("AllocationGraphManagerBean", AllocationGraphManager.class)
                .getLegalStructure(Collections.<Partner>singletonList(partner));

        // Three nodes are expected: the partner's loan, collateral and asset.
        assertEquals(3, graph.getNodeCount());
        assertNotNull(graph.getNode(collateral.getId(), GraphElement.COLLATERAL));
        assertNotNull(graph.getNode(collateral.getCollateralAsset().getId(), GraphElement.ASSET));
        // The other partner's collateral, in a separate cluster, must be absent.
        assertNull(graph.getNode(othersCollateral.getId(), GraphElement.COLLATERAL));
    }

    /**
     * Saves, in a new cluster of their own, an active loan with the given debtor as main debtor,
     * an activated collateral on a new asset, and the link between them. Returns the collateral.
     */
    private static Collateral securedLoan(Partner debtor) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(debtor);
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setMainDebtor(mainDebtor);
        loan.setAllocationCluster(cluster);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        CollateralAsset asset = new CollateralAsset();
        asset.setAllocationCluster(cluster);
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        collateral.setAllocationCluster(cluster);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());
        return collateral;
    }
}
