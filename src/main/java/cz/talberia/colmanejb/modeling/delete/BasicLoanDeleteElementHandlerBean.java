/*
 * Removes a loan from a modeling scenario, either by deleting it or by hiding it from the model.
 * The public entry point inspects the loan's change items and status to pick a strategy. Virtual
 * loans are deleted together with their unsecured virtual children. A loan that shares its
 * connected graph with other visible elements is hidden, and its change item is moved onto one of
 * those elements. Otherwise the loan is removed from the model together with its relation and line
 * change items. Each path writes modeling history entries under the user name held in MDC.
 */
package cz.talberia.colmanejb.modeling.delete;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.ModelingLoanRelation;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.delete.BasicLoanDeleteElementHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.MDC;

@Stateless
public class BasicLoanDeleteElementHandlerBean extends AbstractDeleteElementHandlerBean<BasicLoan> implements BasicLoanDeleteElementHandler {

    @EJB
    private BasicLoanManager basicLoanManager;

    @Override
    public AllocationGraph deleteElement(BasicLoan basicLoan, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Each change item of this loan in this model is handled in turn. If the list holds only
        // types not matched below, nothing happens and null is returned.
        List<LoanChangeItem> loanChangeItems = changeItemManager.getChangeItemByElementAndModel(basicLoan, modelingEntity);
        Partner mainDebtorByLoan = basicLoanManager.getMainDebtorByLoan(basicLoan);

        // is active loan of another partner
        boolean differentMainDebtor = basicLoan.isActive() && !modelingManager.getPartner(modelingEntity).equals(mainDebtorByLoan);

        if (!loanChangeItems.isEmpty()) {
            for (LoanChangeItem loanChangeItem : loanChangeItems) {
                // For a "new" item, or whenever the loan is virtual, the loan is deleted outright.
                // The loop then continues rather than returning, so this path yields null.
                if ("new".equals(loanChangeItem.getChangeType()) || basicLoan.isVirtual()) {
                    deleteVirtualLoan(basicLoan, ctx, modelingEntity);
                } else if ("added".equals(loanChangeItem.getChangeType()) || "selectedLoan".equals(loanChangeItem.getChangeType())) {
                    //graf od uveru
                    AllocationGraph connectedGraph = graphConverter.getConnectedGraph(basicLoan, modelingEntity);
                    // Loans already hidden in this model count as absent when looking for a remap
                    // target.
                    List<BasicLoan> hiddenLoans = crudManager.runJPQLQuery("select rel.loan from ModelingLoanRelation rel" + " where rel.modelingEntity = ? and rel.hidden = true", BasicLoan.class, modelingEntity);

                    //find another visible loan in the connected graph to remap the change item to
                    BasicLoan otherLoan = null;
                    // The first loan node in graph order that is not this loan, not hidden and not
                    // a child line loan of this loan becomes the target. The result can depend on
                    // the graph's iteration order.
                    for (Node loanNode : connectedGraph.getEachLoanNode()) {
                        BasicLoan loan = loanNode.getAttribute("graphElementData");
                        if (!loan.equals(basicLoan) && !hiddenLoans.contains(loan) && !basicLoan.equals(loan.getMpl())) {
                            otherLoan = loan;
                            break;
                        }
                    }

                    if (otherLoan != null) {
                        return hideFromModel(basicLoan, otherLoan, loanChangeItem, modelingEntity, ctx);
                    } else {
                        // With no loan to carry the change item, the collaterals of the connected
                        // graph are tried in order. A collateral with a relation change item in
                        // this model is the first choice.
                        List<Collateral> collateralsWithRelChangeItem = crudManager.runJPQLQuery("select rel.collateral from RelationChangeItem rel where rel.model = ?", Collateral.class,
                                modelingEntity);
                        for (Collateral collateral : connectedGraph.getCollaterals()) {
                            if (collateralsWithRelChangeItem.contains(collateral)) {
                                return hideFromModel(basicLoan, collateral, null, modelingEntity, ctx);
                            }
                            // If another collateral shares this collateral's asset, the asset is
                            // kept visible and receives the remapped change item instead.
                            if (!crudManager.runJPQLQuery("from Collateral c where c.collateralAsset = ? and c != ?", collateral.getCollateralAsset(), collateral).isEmpty()) {
                                return hideFromModel(basicLoan, collateral.getCollateralAsset(), null, modelingEntity, ctx);
                            }
                        }

                        // Nothing in the graph can take over the change item, so the loan is
                        // removed from the model instead of hidden.
                        return removeFromModel(loanChangeItem, modelingEntity, ctx);
                    }

                }

            }
        } else if (basicLoan.isActive()) {
            // An active loan with no change items but with relation change items is left untouched
            // when the model's partner is its main debtor. The caller then gets null.
            if (!changeItemManager.getRelationChangeItemsByLoan(basicLoan, modelingEntity).isEmpty() && !differentMainDebtor) {
                return null;
            }

            // Otherwise the active loan is hidden without remapping anything, since there is no
            // change item to move.
            return hideFromModel(basicLoan, null, null, modelingEntity, ctx);
        } else if (basicLoan.isVirtual()) {
            deleteVirtualLoan(basicLoan, ctx, modelingEntity);
        }

        return null;
    }

    /**
     * Deletes a virtual loan from the database. If it is a multi-purpose line, its virtual child
     * loans that are not secured are deleted as well, and every deletion gets a history entry.
     */
    private void deleteVirtualLoan(BasicLoan basicLoan, MethodExecutionContext ctx, ModelingEntity modelingEntity) {
        basicLoan = crudManager.find(basicLoan.getJpaClass(), basicLoan.getId());
        // Unwraps a Hibernate proxy, so the cast to MultiPurposeLine below acts on the real entity
        // instance and not on a proxy of the base type.
        if (basicLoan instanceof HibernateProxy) {
            basicLoan = (BasicLoan) ((HibernateProxy) basicLoan).getHibernateLazyInitializer().getImplementation();
        }

        //virtual loans
        Set<BasicLoan> childLoansToDelete = Sets.newHashSet();

        ModelingHistory.EntityTypes loanType = ModelingHistory.EntityTypes.LOAN;

        if (basicLoan.isMultiPurposeLine()) {
            // The loop iterates over a copy of the line's child links, not over the line's own
            // collection.
            Set<LoanMplChangeItem> childLoans = Sets.newHashSet(((MultiPurposeLine) basicLoan).getChildLoans());

            for (LoanMplChangeItem loanMplLink : childLoans) {
                BasicLoan childLoan = loanMplLink.getChildLoan();

                //delete virtual loan completely
                if (childLoan.isVirtual()) {
                    // Only virtual children for which isSecured returns false are collected.
                    // Secured or non-virtual children are left in place.
                    if (!basicLoanManager.isSecured(childLoan, true)) {
                        childLoansToDelete.add(childLoan);
                    }
                }
            }

            loanType = ModelingHistory.EntityTypes.MPL_LOAN;
        }

        // The parent is deleted first and the collected children afterwards. The history type is
        // MPL_LOAN for a line and LOAN otherwise.
        basicLoanManager.delete(basicLoan, ctx);
        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, loanType, MDC.get("userName"), basicLoan.getDescription(), modelingEntity, ctx);

        for (BasicLoan loan : childLoansToDelete) {
            basicLoanManager.delete(loan, ctx);
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN, MDC.get("userName"), loan.getDescription(), modelingEntity, ctx);
        }
    }

    /**
     * Hides the loan and any elements that depend only on it, then moves the loan's change item to
     * entityToRemap when one is given. Returns a graph holding the hidden loans and collaterals,
     * not the assets. When entityToRemap is a BasicLoan, changeItemToRemap must be a non-null
     * LoanChangeItem.
     */
    private AllocationGraph hideFromModel(BasicLoan loan, AttachableToModel entityToRemap, ChangeItem changeItemToRemap, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        modelingEntity = crudManager.find(ModelingEntity.class, modelingEntity.getId());

        AllocationGraph graph = modelingManager.modelingEntityToGraph(modelingEntity);
        // The hidden elements are collected in this separate graph, which is returned to the
        // caller.
        AllocationGraph partialGraphOfDeletedElements = new AllocationGraph("deletedPartialGraph");
        partialGraphOfDeletedElements.addElement(loan);

        List<BasicLoan> hiddenLoans = crudManager.runJPQLQuery("select rel.loan from ModelingLoanRelation rel" + " where rel.modelingEntity = ? and rel.hidden = true", BasicLoan.class, new Object[] { modelingEntity });

        //collaterals connected only with this loan
        Node loanNode = graph.getNode(loan.getId(), loan.getGraphElement());
        Set<Collateral> removableCollaterals = Sets.newHashSet();
        Set<CollateralAsset> removableAssets = Sets.newHashSet();

        //find deletable collaterals
        for (Edge loanCollEdge : graph.getEachLoanCollateralLink(loanNode)) {
            Node collNode = loanCollEdge.getOpposite(loanNode);
            Collateral collateral = collNode.getAttribute("graphElementData");
            boolean deletable = true;

            // A collateral becomes removable only if every loan attached to it in the model graph
            // is this loan or already hidden. Example: loan L secured by C1 (only L) and C2 (L and
            // a visible loan M). C1 is removable and C2 stays.
            for (BasicLoan basicLoan : graph.getEachLoans(collateral)) {
                if (!basicLoan.equals(loan) && !hiddenLoans.contains(basicLoan)) {
                    deletable = false;
                    break;
                }
            }

            if (deletable) {
                removableCollaterals.add(collateral);
            }
        }

        //from deletable collaterals find out the ones that can be deleted with collateral asset
        for (Collateral collateral : removableCollaterals) {
            Node assetNode = graph.getNode(collateral.getCollateralAsset().getId(), GraphElement.ASSET);
            boolean deletable = true;

            // An asset is removable only if every node adjacent to it is a removable collateral. A
            // single other neighbour keeps it visible, even though the loop does not break early.
            for (Edge edge : assetNode.getEachEdge()) {
                Node oppositeNode = edge.getOpposite(assetNode);
                AttachableToModel data = oppositeNode.getAttribute("graphElementData");

                if (!removableCollaterals.contains(data)) {
                    deletable = false;
                }
            }

            if (deletable) {
                removableAssets.add(collateral.getCollateralAsset());
            }
        }

        //hide relation to model
        crudManager.executeUpdate("update ModelingLoanRelation rel set rel.hidden = true" + " where rel.modelingEntity = ? and rel.loan = ?", modelingEntity, loan);

        //remove mpl change items
        crudManager.delete(crudManager.runJPQLQuery("from LoanMplChangeItem where model = ? and (mpl.id = ? or childLoan.id = ?)", LoanMplChangeItem.class, modelingEntity, loan.getId(), loan.getId()),
                ctx);

        // For a multi-purpose line, each of its loans is hidden too and added to the returned
        // graph, with its own history entry.
        if (loan.isMultiPurposeLine()) {
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.MPL_LOAN, MDC.get("userName"), loan.getDescription(), modelingEntity, ctx);

            for (BasicLoan childLoan : ((MultiPurposeLine) loan).getLoans()) {
                crudManager.executeUpdate("update ModelingLoanRelation rel set rel.hidden = true" + " where rel.modelingEntity = ? and rel.loan = ?", modelingEntity, childLoan);
                partialGraphOfDeletedElements.addElement(childLoan);
                modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN, MDC.get("userName"), childLoan.getDescription(), modelingEntity, ctx);
            }
        } else {
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN, MDC.get("userName"), loan.getDescription(), modelingEntity, ctx);
        }

        // Each removable collateral's relation is hidden and its collateral change item is
        // deleted.
        for (Collateral collateral : removableCollaterals) {
            crudManager.executeUpdate("update ModelingCollateralRelation rel set rel.hidden = true" + " where rel.modelingEntity = ? and rel.collateral = ?", modelingEntity, collateral);
            partialGraphOfDeletedElements.addElement(collateral);
            CollateralChangeItem changeItem;

            if ((changeItem = crudManager.runJPQLQueryWithSingleResult("from CollateralChangeItem" + " where model = ? and collateral = ?", CollateralChangeItem.class,
                    modelingEntity, collateral)) != null) {

                // Child change items are detached before their parent item is deleted, so no item
                // keeps a reference to a deleted parent.
                crudManager.executeUpdate("update ChangeItem set parentChangeItem = null where parentChangeItem = ?", changeItem);
                crudManager.delete(changeItem, ctx);
            }

            // For a collateral marked for termination, the "deleted" relation change item linking
            // it to this loan is also removed.
            if (collateral.isMarkedForTermination()) {
                crudManager.executeUpdate("delete from RelationChangeItem where model = ? and" + " basicLoan = ? and collateral = ? and changeType = 'deleted'", modelingEntity, loan,
                        collateral);
            }

            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.COLLATERAL, MDC.get("userName"), collateral.getDescription(), modelingEntity,
                    ctx);
        }

        // Removable assets are hidden the same way as collaterals, with their asset change item
        // detached from children and then deleted.
        for (CollateralAsset asset : removableAssets) {
            crudManager.executeUpdate("update ModelingAssetRelation rel set rel.hidden = true" + " where rel.modelingEntity = ? and rel.collateralAsset = ?", modelingEntity, asset);

            AssetChangeItem changeItem;
            if ((changeItem = crudManager.runJPQLQueryWithSingleResult("from AssetChangeItem" + " where model = ? and collateralAsset = ?", AssetChangeItem.class,
                    modelingEntity, asset)) != null) {
                crudManager.executeUpdate("update ChangeItem set parentChangeItem = null where parentChangeItem = ?", changeItem);
                crudManager.delete(changeItem, ctx);
            }

            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.ASSET, MDC.get("userName"), asset.getDescription(), modelingEntity, ctx);
        }

        // Remapping step. A loan target takes over the change item only if it has no loan change
        // item of its own in this model. Otherwise, and for any non-loan target, the hidden loan's
        // change items are deleted.
        if (entityToRemap != null) {
            boolean deleteOriginalLoanChangeItem = false;

            if (entityToRemap instanceof BasicLoan) {
                List<LoanChangeItem> changeItems = crudManager.runJPQLQuery("from LoanChangeItem where model = ? and loan = ?", LoanChangeItem.class, modelingEntity, entityToRemap);

                if (changeItems.isEmpty()) {
                    ((LoanChangeItem) changeItemToRemap).setLoan((BasicLoan) entityToRemap);
                    crudManager.save(changeItemToRemap, ctx);
                } else {
                    deleteOriginalLoanChangeItem = true;
                }
            } else {
                deleteOriginalLoanChangeItem = true;
            }

            // The hidden loan's loan change items are deleted one by one, each detached from its
            // children first.
            if (deleteOriginalLoanChangeItem) {
                for (LoanChangeItem loanChangeItem : crudManager.runJPQLQuery("from LoanChangeItem where model = ? and loan = ?", LoanChangeItem.class, modelingEntity, loan)) {
                    crudManager.executeUpdate("update ChangeItem ch set parentChangeItem = null" + " where parentChangeItem = ?", loanChangeItem);
                    crudManager.delete(loanChangeItem, ctx);
                }
            }

            // A collateral or asset target gets a fresh "added" change item in place of the
            // deleted loan item.
            if (entityToRemap instanceof Collateral) {
                CollateralChangeItem collateralChangeItem = new CollateralChangeItem();
                collateralChangeItem.setCollateral((Collateral) entityToRemap);
                collateralChangeItem.setChangeType("added");
                collateralChangeItem.setModel(modelingEntity);
                changeItemToRemap = collateralChangeItem;
                crudManager.save(changeItemToRemap, ctx);
            }

            if (entityToRemap instanceof CollateralAsset) {
                AssetChangeItem assetChangeItem = new AssetChangeItem();
                assetChangeItem.setCollateralAsset((CollateralAsset) entityToRemap);
                assetChangeItem.setChangeType("added");
                assetChangeItem.setModel(modelingEntity);
                changeItemToRemap = assetChangeItem;
                crudManager.save(changeItemToRemap, ctx);
            }
        }

        return partialGraphOfDeletedElements;
    }

    /**
     * Fully detaches a loan from the model. It deletes the loan's relation change items, line
     * change items and model relations, then the change item itself. Collaterals left without
     * related modelings have their termination mark cleared. Returns the loan's connected graph
     * after the removal.
     */
    private AllocationGraph removeFromModel(LoanChangeItem loanChangeItem, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        modelingEntity = crudManager.find(ModelingEntity.class, modelingEntity.getId());
        crudManager.delete(changeItemManager.getRelationChangeItemsByLoan(loanChangeItem.getLoan(), modelingEntity), ctx);
        crudManager.delete(changeItemManager.getConnectedLoanMplChangeItem(loanChangeItem.getLoan(), modelingEntity), ctx);

        // Only the relations belonging to this model are deleted. Relations to other models stay.
        for (ModelingLoanRelation modelingLoanRelation : loanChangeItem.getLoan().getModelingLoanRelations()) {
            if (modelingEntity.equals(modelingLoanRelation.getModelingEntity())) {
                crudManager.delete(modelingLoanRelation, ctx);
            }
        }

        // The change item is refreshed from the database before it is deleted and dropped from the
        // model's change item collection.
        crudManager.getEntityManager().refresh(loanChangeItem);
        crudManager.delete(loanChangeItem, ctx);
        modelingEntity.getChangeItems().remove(loanChangeItem);

        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN, MDC.get("userName"), loanChangeItem.getLoan() != null ?
                loanChangeItem.getLoan().getDescription() : null, modelingEntity, ctx);
        // The graph is built after the deletions, so it reflects the model without this loan's
        // relations.
        AllocationGraph connectedGraph = graphConverter.getConnectedGraph(loanChangeItem.getLoan(), modelingEntity);

        for (Collateral collateral : connectedGraph.getCollaterals()) {
            collateral = crudManager.find(Collateral.class, collateral.getId()); // reload collateral from database
            // The termination mark is cleared only when no related modelings are returned for the
            // collateral.
            if (modelingManager.getRelatedModelings(collateral, modelingEntity).isEmpty()) {
                collateral.setMarkedForTermination(false);
            }
        }

        return connectedGraph;
    }

}
