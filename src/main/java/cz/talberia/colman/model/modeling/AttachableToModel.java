package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;

public interface AttachableToModel<T extends ChangeItem> extends AllocationClusteredEntity {

    Long getId();

    String getAttrNameInChangeItem();

    Class<T> getChangeItemClass();

    boolean isTerminated();
}
