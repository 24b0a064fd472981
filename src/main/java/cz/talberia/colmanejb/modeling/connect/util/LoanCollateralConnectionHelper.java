/*
 * Creates and drops loan-to-collateral links inside a modeling by recording each change as a
 * RelationChangeItem rather than editing LoanCollateralLink rows. Connecting runs validate for
 * every loan before any change item is written, then records a "created" item per loan. The full
 * createConnections path afterwards merges the collateral's asset, refreshes it with the loan
 * selected and writes a modeling history entry. dropConnection either undoes a change item already
 * recorded for the same modeling, collateral and loan, or records a "deleted" item. Both paths
 * need the synchronization warning accepted before they touch a synchronization collateral, and
 * then clear its synchronization flag.
 */
package cz.talberia.colmanejb.modeling.connect.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.validation.ValidationUtil;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.slf4j.MDC;

@Stateless
@LocalBean
public class LoanCollateralConnectionHelper {
    /**
     * Warning key checked through isWarningAccepted and raised as a warning result (second
     * argument true) when a synchronization collateral is about to lose its synchronization.
     */
    private static final String CONFIRM_TERMINATE_SYNCHRONIZATION_UNIV = "cscollateral/CollateralSynchronization/confirmTerminateSynchronization";

    @EJB private CrudManager crudManager;
    @EJB
    private ModelingManager modelingManager;
    @EJB private ChangeItemManager changeItemManager;
    @EJB
    private CollateralManager collateralManager;
    @EJB private CollateralAssetManager assetManager;
    @EJB
    private BasicLoanManager loanManager;

    public void createConnectionWithoutRefresh(
        BasicLoan loan,
        Collateral collateral,
        ModelingEntity modelingEntity,
        MethodExecutionContext ctx
    ){
        createConnectionWithoutRefresh(Arrays.asList(loan), collateral, modelingEntity, ctx);
    }

    /**
     * Validates and records change items but neither refreshes the asset nor writes history;
     * createConnections calls this first and then adds those steps.
     */
    public void createConnectionWithoutRefresh(
            List<BasicLoan> loans,
            Collateral collateral,
            ModelingEntity modelingEntity,
            MethodExecutionContext ctx
    ) {
        // All loans are validated before the first item is saved, so a failing loan leaves the
        // batch without any new change items.
        for (BasicLoan loan : loans) {
            validate(loan, collateral, modelingEntity, modelingManager);
        }

        for (BasicLoan loan : loans) {
            createActualConnection(loan, collateral, modelingEntity, ctx);
        }
    }

    private void createActualConnection(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        RelationChangeItem relationChangeItem = new RelationChangeItem();
        // The parent change item is looked up for the collateral first and, only when none exists
        // in this modeling, for the loan.
        ChangeItem parentChangeItem = changeItemManager.findParentChangeItemInModeling(collateral, modelingEntity);
        if (parentChangeItem == null) {
            parentChangeItem = changeItemManager.findParentChangeItemInModeling(loan, modelingEntity);
        }
        relationChangeItem.setParentChangeItem(parentChangeItem);
        // The collateral is saved before the change item that references it is saved.
        crudManager.save(collateral, ctx);
        relationChangeItem.setCollateral(collateral);
        relationChangeItem.setBasicLoan(loan);
        relationChangeItem.setModel(modelingEntity);
        relationChangeItem.setChangeType("created");
        changeItemManager.save(relationChangeItem, ctx);
    }

    public void createConnections(
        List<BasicLoan> loans,
        Collateral collateral,
        ModelingEntity modelingEntity,
        MethodExecutionContext ctx
    ){
        createConnectionWithoutRefresh(loans, collateral, modelingEntity, ctx);
        for (BasicLoan loan : loans) {
            createActualConnections(loan, collateral, modelingEntity, ctx);
        }
    }

    private void createActualConnections(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Flushing first writes the change items just saved, so the asset refresh below works
        // against them.
        crudManager.getEntityManager().flush();
        // Replaces the asset with the managed copy returned by merge, so setting the selected loan
        // and the refresh apply to the persistence-context instance.
        collateral.setCollateralAsset(crudManager.getEntityManager().merge(collateral.getCollateralAsset()));
        collateral.getCollateralAsset().setSelectedLoan(loan);
        // The refresh uses the thread-local execution context, not the ctx argument.
        assetManager.refreshAssetWithSave(collateral.getCollateralAsset(), modelingEntity, MethodExecutionContextTreadLocal.get());
        // History text has the form "Loan: <description>", a newline, then "Collateral:
        // <description>", with an empty description for a null loan or collateral; the user name
        // comes from the logging MDC key "userName".
        modelingManager.createModelingHistory(
                ModelingHistory.ActionTypes.ADD,
                ModelingHistory.EntityTypes.LOAN_COLLATERAL_LINK,
                MDC.get("userName"),
                "Loan: " + (loan != null ? loan.getDescription() : "") + "\n" +
                        "Collateral: " + (collateral != null ? collateral.getDescription() : ""),
                modelingEntity,
                ctx
        );
    }


    /**
     * Single-loan form of createConnections, so it runs the full validate, record, refresh and
     * history path.
     */
    public void createConnection(
            BasicLoan loan,
            Collateral collateral,
            ModelingEntity modelingEntity,
            MethodExecutionContext ctx
    ) {
        createConnections(Arrays.asList(loan), collateral, modelingEntity, ctx);
    }

    private void validate(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, ModelingManager modelingManager){
        validate(loan, collateral, modelingEntity, modelingManager, false);
    }

    /**
     * revertConnection is true only when dropConnection restores a link; it skips the
     * termination-mark check and the partner check, while the synchronization, MPL and
     * duplicate-link checks run in both modes.
     */
    private void validate(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, ModelingManager modelingManager, boolean revertConnection) {
        if (!revertConnection && collateral.isMarkedForTermination()) {
            throw new ValidationException(new ValidationResult("cscollateral/collateralIsAlreadyMarkedForTermination"));
        }
        // The synchronization flag is cleared here, before the remaining checks run.
        if (Boolean.TRUE.equals(collateral.getSynchronizationCollateral())) {
            MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
            if (!executionContext.isWarningAccepted(CONFIRM_TERMINATE_SYNCHRONIZATION_UNIV))
                throw new ValidationException(new ValidationResult(CONFIRM_TERMINATE_SYNCHRONIZATION_UNIV, true));
            collateralManager.setSynchronizationCollateralToFalse(collateral, executionContext);
        }
        // The MPL rule is checked on the modeling's graph with deleted elements removed, so links
        // dropped in this modeling do not count.
        AllocationGraph allocationGraph = modelingManager.modelingEntityToGraph(modelingEntity, false);
        allocationGraph.removeDeletedElements();
        ValidationUtil.validateTheMPLRule(loan, allocationGraph);

        EntityManager entityManager = crudManager.getEntityManager();
        // Duplicates are searched across every collateral of the same asset, not only the given
        // one.
        List<Collateral> collaterals = assetManager.findCollateralsForAsset(collateral.getCollateralAsset());
        TypedQuery<LoanCollateralLink> linkQuery = entityManager.createQuery("select link from LoanCollateralLink link where link.loan = :loan and link.collateral in :collaterals and link.collateral.state != 'terminated'", LoanCollateralLink.class);
        TypedQuery<RelationChangeItem> relChangeItemQuery = entityManager.createQuery("select link from RelationChangeItem link where link.basicLoan = :loan and link.collateral in :collaterals and link.changeType = :changeType", RelationChangeItem.class);
        TypedQuery<Long> countOfDeletedRelChange = entityManager.createQuery("select count(rel.id) from RelationChangeItem rel where rel.model = :model and rel.collateral = :collateral and rel.basicLoan = :loan and rel.changeType = :changeType", Long.class);

        linkQuery.setParameter("loan", loan);
        linkQuery.setParameter("collaterals", collaterals);
        // Pending "created" change items are looked up only for the other collaterals of the
        // asset; the given collateral is taken out of the set.
        Set<Collateral> collateralsRemovedTheOriginal = Sets.newHashSet(collaterals);
        collateralsRemovedTheOriginal.remove(collateral);
        relChangeItemQuery.setParameter("loan", loan);
        relChangeItemQuery.setParameter("collaterals", collateralsRemovedTheOriginal);
        relChangeItemQuery.setParameter("changeType", "created");

        countOfDeletedRelChange.setParameter("model", modelingEntity);
        countOfDeletedRelChange.setParameter("changeType", "deleted");

        List<LoanCollateralLink> links = linkQuery.getResultList();
        // An empty set skips the query, so an asset whose only collateral is this one yields no
        // pending items.
        List<RelationChangeItem> relChangeItems = collateralsRemovedTheOriginal.isEmpty() ? Lists.<RelationChangeItem>newArrayList() : relChangeItemQuery.getResultList();

        long directlyLinkCount = 0;
        long linkCount = 0;
//        Check if the specific link connected to collateral was deleted in the current modeling.
        for (LoanCollateralLink link : links) {
            // An existing link counts unless this modeling holds a "deleted" relation change for
            // its loan and collateral; links to terminated collaterals were already left out by
            // the query.
            countOfDeletedRelChange.setParameter("loan", link.getLoan());
            countOfDeletedRelChange.setParameter("collateral", link.getCollateral());
            if (countOfDeletedRelChange.getSingleResult() == 0) {
                linkCount++;
                // directlyLinkCount tracks only links to the exact collateral being connected,
                // while linkCount covers the whole asset.
                if (link.getCollateral().equals(collateral)) {
                    directlyLinkCount++;
                }
            }
        }

        for (RelationChangeItem relChangeItem : relChangeItems) {
            linkCount++;
            if (relChangeItem.getCollateral().equals(collateral)) {
                directlyLinkCount++;
            }
        }

        // Example: the asset has collaterals A and B and the loan is linked to A; connecting A
        // gives directlyLinkCount 1 and EMSG77, connecting B gives linkCount 1, directlyLinkCount
        // 0 and EMSG12.
        if (directlyLinkCount > 0) {
            throw new ValidationException(new ValidationResult("cscollateral/EMSG77"));
        } else if (linkCount > 0) {
            throw new ValidationException(new ValidationResult("cscollateral/EMSG12"));
        }

        // The partner check runs last, after all link checks have passed.
        if (!revertConnection && !loanManager.equalsPartners(modelingEntity, loan)) {
            throw new ValidationException(new ValidationResult("cscollateral/modelPartnerNotEqualsMainDebtor"));
        }
    }

    /**
     * The outcome depends on the relation change items already recorded for this modeling,
     * collateral and loan: none means a "deleted" item is recorded, one "created" item is removed,
     * and one item of another type is removed after the link is validated as restored.
     */
    public void dropConnection(BasicLoan basicLoan, Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        if (Boolean.TRUE.equals(collateral.getSynchronizationCollateral())) {
            MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
            if (!executionContext.isWarningAccepted(CONFIRM_TERMINATE_SYNCHRONIZATION_UNIV))
                throw new ValidationException(new ValidationResult(CONFIRM_TERMINATE_SYNCHRONIZATION_UNIV, true));
            collateralManager.setSynchronizationCollateralToFalse(collateral, executionContext);
        }
        List<RelationChangeItem> relationChangeItems = crudManager.runJPQLQuery("select r from RelationChangeItem r where r.model = ? and r.collateral = ? and r.basicLoan = ?", RelationChangeItem.class, modelingEntity, collateral, basicLoan);
        // Only a single match is handled item by item; with two or more matches this stays null
        // and only the bulk delete at the end removes them.
        RelationChangeItem relationChangeItem = relationChangeItems.size() == 1 ? relationChangeItems.get(0) : null;

        boolean revertConnection = false;
        if (relationChangeItem != null) {
            // A link created in this modeling is undone simply by deleting its change item.
            if ("created".equals(relationChangeItem.getChangeType())) {
                //delete everything is ok
            } else {
                // Any other change type, such as a recorded deletion, means dropping it restores
                // the link, so the link is validated as a new connection in revert mode.
                revertConnection = true;
                validate(basicLoan, collateral, modelingEntity, modelingManager, revertConnection);
                // For a collateral marked for termination, the other relation change items of this
                // collateral and loan are deleted across modelings, except this one and those that
                // have a synchronization parent.
                if (collateral.isMarkedForTermination()) {
                    //delete the other relation change items that are not synchronization ones
                    crudManager.delete(crudManager.runJPQLQuery("from RelationChangeItem where collateral = ? and basicLoan = ? and id != ? and synchParentChangeItem is null",
                            RelationChangeItem.class, collateral, basicLoan, relationChangeItem.getId()), ctx);
                }
                // Restoring the link also clears the termination mark, and the collateral is saved
                // with it.
                collateral.setMarkedForTermination(false);
                crudManager.save(collateral, ctx);
            }
            // Re-reading by id gives the current managed instance and skips the delete if the item
            // no longer exists.
            relationChangeItem = crudManager.find(RelationChangeItem.class, relationChangeItem.getId());
            if (relationChangeItem != null)
                crudManager.delete(relationChangeItem, ctx);
        }
        // The partner check is skipped in revert mode; otherwise it runs after the matched item
        // has been deleted.
        if (!revertConnection && !loanManager.equalsPartners(modelingEntity, basicLoan)) {
            throw new ValidationException(new ValidationResult("cscollateral/modelPartnerNotEqualsMainDebtor"));
        }
        // No recorded change means an existing link is being dropped, so a "deleted" change item
        // is recorded under the collateral's parent change item.
        if (relationChangeItems.isEmpty()) {
            relationChangeItem = new RelationChangeItem();
            relationChangeItem.setCollateral(collateral);
            relationChangeItem.setParentChangeItem(changeItemManager.findParentChangeItemInModeling(collateral, modelingEntity));
            relationChangeItem.setBasicLoan(basicLoan);
            relationChangeItem.setModel(modelingEntity);
            relationChangeItem.setChangeType("deleted");
            changeItemManager.save(relationChangeItem, ctx);
        } else {
            // With one match this repeats the delete already done; with several matches it removes
            // all of them.
            crudManager.executeUpdate("delete from RelationChangeItem r where r.model = ? and r.collateral = ? and r.basicLoan = ?",
                    modelingEntity,
                    collateral,
                    basicLoan
            );
        }
    }
}
