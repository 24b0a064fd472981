package cz.talberia.colmanapi.modeling;

import cz.talberia.colman.model.modeling.ChangeItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for a modeling's change items. Removing a change item removes, by cascade, its child
 * items and its synchronized children, and theirs in turn.
 */
public final class ChangeItemUtil {

    private ChangeItemUtil() {
    }

    /** The items a removal of the given items takes along, the given items themselves left out. */
    public static Set<ChangeItem> collectCascadeRemoveItems(ChangeItem... changeItems) {
        Set<ChangeItem> result = new LinkedHashSet<ChangeItem>();
        Deque<ChangeItem> toVisit = new ArrayDeque<ChangeItem>();
        for (ChangeItem item : changeItems) {
            addChildren(item, toVisit);
        }
        while (!toVisit.isEmpty()) {
            ChangeItem item = toVisit.pop();
            if (result.add(item)) {
                addChildren(item, toVisit);
            }
        }
        for (ChangeItem item : changeItems) {
            result.remove(item);
        }
        return result;
    }

    private static void addChildren(ChangeItem item, Deque<ChangeItem> toVisit) {
        if (item.getChildChangeItems() != null) {
            toVisit.addAll(item.getChildChangeItems());
        }
        if (item.getSynchChildChangeItems() != null) {
            toVisit.addAll(item.getSynchChildChangeItems());
        }
    }

    /** The ids of the items a removal of the item takes along. */
    public static Set<Long> collectCascadeRemoveItemIds(ChangeItem changeItem) {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (ChangeItem item : collectCascadeRemoveItems(changeItem)) {
            ids.add(item.getId());
        }
        return ids;
    }
}
