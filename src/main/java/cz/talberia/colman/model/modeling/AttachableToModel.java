package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;

/** An element a modeling can show and change (asset, collateral, loan, loan-collateral link). */
public interface AttachableToModel<T extends ChangeItem> extends AllocationClusteredEntity {

    Long getId();

    String getAttrNameInChangeItem();

    Class<T> getChangeItemClass();

    boolean isTerminated();
}
