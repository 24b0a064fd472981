/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.menu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hu.appello.webdp.model.MenuItem;

/** Orders menu items so that every item comes after its parent. */
public class MenuItemDependencySorter {

    private final Collection<MenuItem> menuItems;

    public MenuItemDependencySorter(Collection<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public List<MenuItem> sort() {
        Map<String, MenuItem> byId = new HashMap<>();
        for (MenuItem m : menuItems) {
            byId.put(m.getId(), m);
        }
        List<MenuItem> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (MenuItem m : menuItems) {
            add(m, byId, done, result);
        }
        return result;
    }

    private void add(MenuItem m, Map<String, MenuItem> byId, Set<String> done, List<MenuItem> result) {
        if (!done.add(m.getId())) {
            return;
        }
        MenuItem parent = m.getParent() == null ? null : byId.get(m.getParent().getId());
        if (parent != null) {
            add(parent, byId, done, result);
        }
        result.add(m);
    }
}
