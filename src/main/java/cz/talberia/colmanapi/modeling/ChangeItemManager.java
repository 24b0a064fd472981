/*
 * Local EJB contract for saving and querying change items, the per-model records of edits to
 * loans, collaterals, assets and the relations between them. Queries are keyed by an element, by a
 * ModelingEntity and often by a string change type, and several overloads drop the model or the
 * type to widen the search. ChangeItemUtil shows that change items link to child and synch child
 * items, so one item can stand at the head of a tree. The generic save methods give back the same
 * subtype they receive, so callers keep their subclass without a cast.
 */
package cz.talberia.colmanapi.modeling;

import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;
import javax.persistence.FlushModeType;

/**
 * Business interface of {@code ChangeItemManagerBean}.
 */
@Local
public interface ChangeItemManager {

    <E extends ChangeItem> E save(E changeItem, MethodExecutionContext ctx);

    <E extends ChangeItem> E saveWithoutSynch(E changeItem, MethodExecutionContext ctx);

    <T extends ChangeItem> List<T> getChangeItemByElementAndModel(AttachableToModel<T> element, ModelingEntity modelingEntity);

    <T extends ChangeItem> List<T> getChangeItemByElementAndModel(AttachableToModel<T> element, ModelingEntity modelingEntity, String... changeType);

    <T extends ChangeItem> List<T> getChangeItemByElementAndModel(AttachableToModel<T> element, String... changeType);

    /**
     * Batch form of the element lookup: a whole set of loans is matched in one call, and the
     * result is typed as LoanChangeItem rather than the generic ChangeItem.
     */
    List<LoanChangeItem> getChangeItemsByElementAndModel(Set<BasicLoan> loans, ModelingEntity modelingEntity, String changeType);

    /**
     * Relation change items are found from the collateral side here; the overload below drops the
     * ModelingEntity argument.
     */
    List<RelationChangeItem> getRelationChangeItemsByCollateral(Collateral collateral, ModelingEntity modelingEntity, String changeType);

    List<RelationChangeItem> getRelationChangeItemsByCollateral(Collateral collateral, String changeType);

    /**
     * Returns only a Long count, for callers that need how many items exist rather than the items
     * themselves.
     */
    Long countOfRelationChangeItem(Collateral collateral, String changeType);

    /**
     * Same relation lookup from the loan side; the next overload adds a change type filter.
     */
    List<RelationChangeItem> getRelationChangeItemsByLoan(BasicLoan loan, ModelingEntity modelingEntity);

    List<RelationChangeItem> getRelationChangeItemsByLoan(BasicLoan loan, ModelingEntity modelingEntity, String changeType);

    /**
     * Narrows to relation change items that link this particular loan and collateral.
     */
    List<RelationChangeItem> getRelationChangeItemsByLoanAndCollateral(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, String changeType);

    /**
     * Finds the ChangeItem that a clustered entity hangs under within the given modeling.
     */
    ChangeItem findParentChangeItemInModeling(AllocationClusteredEntity entity, ModelingEntity modelingEntity);

    <CH extends ChangeItem> CH findByIdAndType(ChangeItem item);

    /**
     * Both model-level lookups return LoanChangeItem lists, one for selected loans and one for new
     * loans.
     */
    List<LoanChangeItem> getSelectedLoanChangeItemByModel(ModelingEntity modelingEntity);

    List<LoanChangeItem> getNewLoanChangeItemByModel(ModelingEntity modelingEntity);

    /**
     * Goes from assets and partners to the modelings that touch them; the result is a Set, so a
     * modeling reached through several assets appears once.
     */
    Set<ModelingEntity> getConnectedModelings(Set<CollateralAsset> assets, List<Partner> partners);

    /**
     * Lists the BasicLoans placed under a MultiPurposeLine in one modeling.
     */
    List<BasicLoan> getConnectedChildLoansInModeling(MultiPurposeLine multiPurposeLine, ModelingEntity modelingEntity);

    /**
     * Three overloads: the list per loan and model, the list per loan alone, and a single item
     * matched by loan, line, model and change type.
     */
    List<LoanMplChangeItem> getConnectedLoanMplChangeItem(BasicLoan loan, ModelingEntity modelingEntity);

    List<LoanMplChangeItem> getConnectedLoanMplChangeItem(BasicLoan loan);

    LoanMplChangeItem getConnectedLoanMplChangeItem(BasicLoan loan, MultiPurposeLine mpl, ModelingEntity modelingEntity, String changeType);

    /**
     * The parent of a loan is typed as MultiPurposeLine; the overload below adds the modeling to
     * look in.
     */
    MultiPurposeLine getParentLoan(BasicLoan basicLoan);

    MultiPurposeLine getParentLoan(BasicLoan basicLoan, ModelingEntity modelingEntity);

    boolean existsPendingRelation(Collateral collateral, ModelingEntity modelingEntity);

    /**
     * The second overload adds a JPA FlushModeType, letting the caller choose AUTO or COMMIT
     * flushing while the item is created.
     */
    ChangeItem createLoanChangeItem(ModelingEntity newModel, BasicLoan loan, String changeItemType, MethodExecutionContext ctx);

    ChangeItem createLoanChangeItem(ModelingEntity newModel, BasicLoan loan, String changeItemType, MethodExecutionContext ctx, FlushModeType flushModeType);

    /**
     * Field name and value are passed as strings, so the field is chosen by name at run time.
     */
    void updateAllChangeValueToCollateralAsset(CollateralAsset collateralAsset, String fieldName, String value);

    /**
     * Goes from a relation change item id to its loan.
     */
    BasicLoan findLoan(Long relationChangeItemId);

    /**
     * loanStates restricts the result to items whose loans are in one of the listed states.
     */
    List<RelationChangeItem> findAvailableChangeItemsForCollateral(Collateral collateral, List<String> loanStates);
}
