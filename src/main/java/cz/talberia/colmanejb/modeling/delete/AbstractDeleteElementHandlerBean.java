/*
 * Base for modeling delete handlers over an element type attached to a model. It holds the
 * managers that subclasses share and leaves deleteElement, which returns the affected allocation
 * graph, to them. Its static helper deletes a model's RelationChangeItems whose loan or collateral
 * lies in a given graph.
 */
package cz.talberia.colmanejb.modeling.delete;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.AbstractDeleteElementHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

import javax.ejb.EJB;
import javax.persistence.TypedQuery;

public abstract  class AbstractDeleteElementHandlerBean<E extends AttachableToModel<?>> implements AbstractDeleteElementHandler<E> {

    @EJB protected ChangeItemManager changeItemManager;
    @EJB protected CrudManager crudManager;
    @EJB protected CollateralAssetManager assetManager;
    @EJB protected ModelingManager modelingManager;
    @EJB protected BasicLoanManager basicLoanManager;
    @EJB protected AllocationGraphConverter graphConverter;

    @Override
    public abstract AllocationGraph deleteElement(E rel, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    /**
     * Being static, it cannot use the injected fields, so it looks up CrudManager through
     * EJBHelper on each call. It returns how many items were deleted.
     */
    public static int removeRelationChangeItems(AllocationGraph connectedGraph, ModelingEntity model, MethodExecutionContext ctx) {
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

        TypedQuery<RelationChangeItem> query = crudManager.getEntityManager().createQuery("from RelationChangeItem " +
                " where model = :modelingEntity and (basicLoan.id in (:loanIds) or collateral.id in (:collateralIds))", RelationChangeItem.class);

        List<Long> collateralIds = connectedGraph.getCollateralIds();
        // An empty list becomes a single -10000L entry, so neither IN clause receives an empty
        // collection, which many databases reject. Example: a graph with loans 5 and 7 and no
        // collaterals matches the model's items whose loan id is 5 or 7.
        collateralIds = collateralIds.isEmpty() ? Lists.newArrayList(-10000L) : collateralIds;
        List<Long> loanIds = connectedGraph.getLoanIds();
        loanIds = loanIds.isEmpty() ? Lists.newArrayList(-10000L) : loanIds;

        query.setParameter("modelingEntity", model);
        query.setParameter("collateralIds", collateralIds);
        query.setParameter("loanIds", loanIds);

        List<RelationChangeItem> relationChangeItems = query.getResultList();

        crudManager.delete(relationChangeItems, ctx);
        return relationChangeItems.size();
    }


}
