/*
 * Links loans to a collateral asset inside a modeling by creating, for each loan, a new collateral
 * from the asset and then passing the loan-to-collateral link to LoanCollateralConnectionHelper.
 * createConnections runs validate for every loan before it creates anything, so one rejected loan
 * stops the whole batch before any collateral is made. Each new collateral gets a "new"
 * CollateralChangeItem tied to the modeling and to the asset's change items. It is then saved and
 * flushed, and only after that handed to the link helper.
 */
package cz.talberia.colmanejb.modeling.connect.util;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;

import java.util.Arrays;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

@Stateless
@LocalBean
public class LoanAssetConnectionHelper {

    @EJB private CrudManager crudManager;
    @EJB
    private CollateralAssetManager assetManager;
    @EJB
    private CollateralManager collateralManager;
    @EJB
    private ModelingManager modelingManager;
    @EJB
    private ChangeItemManager changeItemManager;

    /**
     * Records the relation change item for each new collateral and runs its own link validation on
     * it.
     */
    @EJB
    private LoanCollateralConnectionHelper loanCollateralConnectionHelper;




    /**
     * Returns "approved" only when the modeling exists and its state is exactly "approved"; every
     * other case, including a null modeling, yields null, which is passed as the state of the
     * collateral built from the asset.
     */
    public static String getCollateralStateByModeling(ModelingEntity modelingEntity){
         return (modelingEntity != null && "approved".equals(modelingEntity.getState())) ? "approved" : null;
    }

    public void createConnection(
            BasicLoan loan,
            CollateralAsset asset,
            ModelingEntity modelingEntity,
            MethodExecutionContext ctx
    ) {
        createConnections(Arrays.asList(loan), asset, modelingEntity, ctx);
    }

    public void createConnections(
            List<BasicLoan> loans,
            CollateralAsset asset,
            ModelingEntity modelingEntity,
            MethodExecutionContext ctx
    ) {
        for (BasicLoan loan : loans) {
            validate(loan, asset, modelingEntity);
        }

        for (BasicLoan loan : loans) {
            createActualConnection(loan, asset, modelingEntity, ctx);
        }
    }

    private void createActualConnection(
            BasicLoan loan,
            CollateralAsset asset,
            ModelingEntity modelingEntity,
            MethodExecutionContext ctx
    ) {
        // A fresh collateral is built per loan, so connecting three loans to one asset creates
        // three collaterals on that asset.
        Collateral collateral = assetManager.createCollateralByAsset(asset, getCollateralStateByModeling(modelingEntity));
        CollateralChangeItem collateralChangeItem = new CollateralChangeItem();
        collateralChangeItem.setCollateral(collateral);
        collateralChangeItem.setModel(modelingEntity);
        collateralChangeItem.setChangeType("new");
        // The change item is chained both to the asset's newly created change item and to the
        // parent change item the modeling holds for the asset.
        collateralChangeItem.setAssetChangeItem(asset.getNewlyCreatedAssetChangeItem());
        collateralChangeItem.setParentChangeItem(changeItemManager.findParentChangeItemInModeling(asset, modelingEntity));
        collateralManager.save(collateral, null, ctx);
        changeItemManager.save(collateralChangeItem, ctx);
        // A modeling whose state equals the CREATED constant name gives the collateral approval
        // state "new"; any other modeling state is copied unchanged.
        String approvalState = ModelingEntity.State.CREATED.name().equals(modelingEntity.getState()) ? "new" : modelingEntity.getState();
        collateral.setApprovalState(approvalState);
        // Flushing writes the new collateral and its change item before the link helper runs its
        // queries and merges against them.
        crudManager.getEntityManager().flush();
        loanCollateralConnectionHelper.createConnection(loan, collateral, modelingEntity, ctx);
    }

    /**
     * Rejects the loan when it is already tied to any collateral of this asset, through an
     * existing link or a pending "created" relation change, or when the asset is floating and
     * already has a collateral.
     */
    private void validate(BasicLoan loan, CollateralAsset asset, ModelingEntity modelingEntity) {
        EntityManager entityManager = crudManager.getEntityManager();
        List<Collateral> collaterals = assetManager.findCollateralsForAsset(asset, true);
        // An asset with no collaterals cannot conflict; returning here also keeps the IN
        // parameters of the queries below non-empty.
        if (collaterals.isEmpty()) {
            return;
        }

        TypedQuery<LoanCollateralLink> linkQuery = entityManager.createQuery("select link from LoanCollateralLink link where link.loan = :loan and link.collateral in :collaterals", LoanCollateralLink.class);
        TypedQuery<Long> relChangeItemQuery = entityManager.createQuery("select count(id) from RelationChangeItem link where link.basicLoan = :loan and link.collateral in :collaterals and link.changeType = :changeType", Long.class);
        linkQuery.setParameter("loan", loan);
        linkQuery.setParameter("collaterals", collaterals);
        relChangeItemQuery.setParameter("loan", loan);
        relChangeItemQuery.setParameter("collaterals", collaterals);
        relChangeItemQuery.setParameter("changeType", "created");

        List<LoanCollateralLink> links = collaterals.isEmpty() ? Lists.<LoanCollateralLink>newArrayList() : linkQuery.getResultList();

        // Starts from all existing links and subtracts each one that has a "deleted" relation
        // change item for the same loan and collateral; this query has no model filter, so a
        // deletion in any modeling counts.
        long notDeletedLinkCount = links.size();
        TypedQuery<Long> deletedCountQ = entityManager.createQuery("select count(id) from RelationChangeItem link where link.collateral = :collateral and link.basicLoan = :loan and link.changeType = 'deleted'", Long.class);
//        Check if the specific link connected to collateral was deleted.
        for (LoanCollateralLink link : links) {
            deletedCountQ.setParameter("loan", link.getLoan());
            deletedCountQ.setParameter("collateral", link.getCollateral());
            if (deletedCountQ.getSingleResult() > 0) {
                notDeletedLinkCount--;
            }
        }

        // Example: two links found, one of them with a deleted change item, and zero created
        // change items gives 2 - 1 + 0 = 1, so EMSG9 is thrown.
        long count = (collaterals.size() > 0) ? notDeletedLinkCount + relChangeItemQuery.getSingleResult() : 0;
        if (count >= 1) {
            throw new ValidationException(null, null, "cscollateral/EMSG9");
        }
        // Reaching this check means the asset already has at least one collateral, so a floating
        // asset is always rejected here.
        if (asset.isFloatingAsset() && !collaterals.isEmpty()) {
            throw new ValidationException(null, null, "cscollateral/floatingAssetsCannotHaveMoreCollaterals");
        }
    }
}
