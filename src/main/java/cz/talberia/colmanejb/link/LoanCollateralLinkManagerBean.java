/*
 * Persists, deletes and queries the links that join a loan to a collateral, and keeps allocation
 * clusters in step with them. Saving puts the link into the cluster returned by
 * getClusteredEntity0(), or into a new empty cluster when that gives none. It then flushes before
 * the cluster manager handles the join. Deleting has the cluster manager split the loan and
 * collateral before the link is removed and flushed. The query methods differ in their filters and
 * in how much loan and debtor data they fetch in the same query.
 */
package cz.talberia.colmanejb.link;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

@Stateless
public class LoanCollateralLinkManagerBean extends AbstractManager implements LoanCollateralLinkManager {
    
    @EJB
    private AllocationClusterManager clusterManager;

    @Override
    public LoanCollateralLink save(LoanCollateralLink loanCollateralLink, MethodExecutionContext ctx) {
        // Reload loan and collateral so they are attached to the persistence context
        loanCollateralLink.setLoan((BasicLoan)getCrudManager().find(loanCollateralLink.getLoan().getClass(), loanCollateralLink.getLoan().getId()));
        // The loan is required, since its id is read unconditionally above; a missing collateral
        // is allowed and left null.
        if (loanCollateralLink.getCollateral() != null) {
            loanCollateralLink.setCollateral((Collateral)getCrudManager().find(loanCollateralLink.getCollateral().getClass(), loanCollateralLink.getCollateral().getId()));
        }
        
        // Only when getClusteredEntity0() has no cluster is a new empty AllocationCluster saved
        // first, so the link always has a cluster to reference before it is saved.
        loanCollateralLink.setAllocationCluster(loanCollateralLink.getClusteredEntity0().getAllocationCluster());
        if (loanCollateralLink.getAllocationCluster() == null) {
            AllocationCluster cluster = super.save(new AllocationCluster(), ctx);
            loanCollateralLink.setAllocationCluster(cluster);
        }
        loanCollateralLink = super.save(loanCollateralLink, ctx);
        // The flush writes the link before updateClusterOnJoin runs, so queries it issues through
        // the same entity manager see the new link.
        getEntityManager().flush();
        clusterManager.updateClusterOnJoin(loanCollateralLink);
        return loanCollateralLink;
    }

    @Override
    public void deleteLoanCollateralLink(LoanCollateralLink loanCollateralLink, MethodExecutionContext executionContext) {
        // Works from the stored copy, so only the id of the passed link matters. That stored link
        // must exist and have both a loan and a collateral, which are loaded by id and passed to
        // updateClusterOnSplit before the delete.
        Assert.notNull(loanCollateralLink);
        LoanCollateralLink persisted = super.find(LoanCollateralLink.class, loanCollateralLink.getId());
        clusterManager.updateClusterOnSplit(find(BasicLoan.class, persisted.getLoan().getId()), find(Collateral.class, persisted.getCollateral().getId()));
        super.delete(persisted, executionContext);
        getEntityManager().flush();
    }

    @Override
    public List<LoanCollateralLink> findAllLoanCollateralLinkForCollateral(Collateral collateral) {
        return runJPQLQuery("select loanCollateralLink from LoanCollateralLink loanCollateralLink "
                + "where loanCollateralLink.collateral = ?", LoanCollateralLink.class, collateral);
    }

    @Override
    public List<LoanCollateralLink> findAllLoanCollateralLinkWithLoanForCollateral(Collateral collateral) {
        // The fetch join loads each link's loan in the same query instead of one lazy load per
        // link.
        return runJPQLQuery("select loanCollateralLink from LoanCollateralLink loanCollateralLink "
                + " left join fetch loanCollateralLink.loan l "
                + "where loanCollateralLink.collateral = ?", LoanCollateralLink.class, collateral);
    }
    
    public List<LoanCollateralLink> findAllLoanCollateralLinkForCollateral(Collateral collateral, List<String> loanStates) {
        
        // A null or empty state list returns a new empty list without running a query.
        if (CollectionUtils.isEmpty(loanStates)) {
            return new ArrayList<>();
        }
        
        String jpql = "select loanCollateralLink from LoanCollateralLink loanCollateralLink left join fetch "
                + "loanCollateralLink.loan l where loanCollateralLink.collateral = :coll and l.state in :loanStates";
        TypedQuery<LoanCollateralLink> query = getEntityManager().createQuery(jpql, LoanCollateralLink.class);
        query.setParameter("coll", collateral);
        query.setParameter("loanStates", loanStates);
        
        return query.getResultList();
    }
    
    @Override
    public List<LoanCollateralLink> findAllLoanCollateralLinkEagerForCollateral(Collateral collateral) {
        // Also fetches the loan's main debtor and that debtor's partner; the left joins keep links
        // whose loan has no main debtor.
        return runJPQLQuery("select loanCollateralLink from LoanCollateralLink loanCollateralLink "
                + " left join fetch loanCollateralLink.loan l "
                + " left join fetch l.mainDebtor md "
                + " left join fetch md.partner "
                + " where loanCollateralLink.collateral = ?", LoanCollateralLink.class, collateral);
    }

    public List<LoanCollateralLink> findAllLoanCollateralLinkForLoan(BasicLoan loan) {
        return runJPQLQuery("select loanCollateralLink from LoanCollateralLink loanCollateralLink "
                + "where loanCollateralLink.loan = ?", LoanCollateralLink.class, loan);
    }

    @Override
    public LoanCollateralLink findConnection(BasicLoan loan, Collateral collateral) {
        // Looks up the single link that joins this loan and collateral pair.
        return runJPQLQueryWithSingleResult(
                "select l from LoanCollateralLink l where l.loan = ? and l.collateral = ?", LoanCollateralLink.class, loan,
                collateral);
    }

    public BasicLoan findBasicLoan(Long loanCollateralLinkId) {
        // Starts from the loan side and follows its loanCollateralLinks collection to find the
        // loan that owns the link with this id; findCollateral does the same from the collateral
        // side.
        return runJPQLQueryWithSingleResult("select basicLoan from BasicLoan basicLoan join basicLoan.loanCollateralLinks link where link.id = ?", BasicLoan.class, loanCollateralLinkId);
    }

    public Collateral findCollateral(Long loanCollateralLinkId) {
        return runJPQLQueryWithSingleResult("select collateral from Collateral collateral join collateral.loanCollateralLinks link where link.id = ?", Collateral.class, loanCollateralLinkId);
    }
}
