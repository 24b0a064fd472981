package cz.talberia.colman.model.audit;

import java.util.Set;

/** An entity that keeps a business history. */
public interface BusinessHistoryHolder<T extends BusinessHistoryInterface<?>> {

    Set<T> getHistory();
}
