/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.configuration.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.MenuItem;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.configuration.transfer.ModuleSpecificConfigurationWalker;
import hu.appello.webdp.util.ScannerUtils;

/**
 * Orders configuration entity types for loading: the WebDP types first (code lists, properties,
 * texts, menus), then the types in the load order of the modules'
 * {@link ModuleSpecificConfigurationWalker}s, then the others by name.
 */
public class ConfigurationTypeLoadOrderComparator implements Comparator<Class<?>>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final List<Class<?>> WEBDP_ORDER = Arrays.asList(UniversalLanguage.class, CodeBase.class, CodeElement.class,
            SystemPropertyEntity.class, MenuItem.class);

    private static volatile List<Class<?>> moduleOrder;

    private static List<Class<?>> moduleOrder() {
        List<Class<?>> order = moduleOrder;
        if (order == null) {
            order = new ArrayList<>();
            for (Class<?> walker : ScannerUtils.getClassesWithAnnotation(ModuleSpecificConfigurationWalker.class,
                    ConfigurationTypeLoadOrderComparator.class.getClassLoader())) {
                order.addAll(Arrays.asList(walker.getAnnotation(ModuleSpecificConfigurationWalker.class).loadOrder()));
            }
            moduleOrder = order;
        }
        return order;
    }

    @Override
    public int compare(Class<?> a, Class<?> b) {
        int ra = rank(a);
        int rb = rank(b);
        return ra != rb ? Integer.compare(ra, rb) : a.getName().compareTo(b.getName());
    }

    private static int rank(Class<?> c) {
        int i = WEBDP_ORDER.indexOf(c);
        if (i >= 0) {
            return i;
        }
        int j = moduleOrder().indexOf(c);
        return j >= 0 ? WEBDP_ORDER.size() + j : Integer.MAX_VALUE;
    }
}
