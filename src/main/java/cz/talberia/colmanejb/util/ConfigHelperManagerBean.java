/*
 * A stateless bean that resolves item paths against a business entity descriptor through the
 * injected BusinessEntityManager. getItemNew turns each resolvable path into a labelled screen
 * element and skips paths that do not resolve. getItem returns the raw lookup result for every
 * path, with output order following the order of the input paths.
 */
package cz.talberia.colmanejb.util;

import com.google.common.collect.Lists;

import cz.talberia.colmanapi.ScreenInfoElement;
import cz.talberia.colmanapi.util.ConfigHelperManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.util.Pair;

import java.util.Collection;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ConfigHelperManagerBean extends AbstractManager implements ConfigHelperManager {

    @EJB
    BusinessEntityManager businessEntityManager;

    @Override
    public Collection<ScreenInfoElement> getItemNew(BusinessEntityDescriptor descriptor, Collection<Pair<String,String>> paths) {
        List<ScreenInfoElement> items = Lists.newArrayList();

        for (Pair<String,String> path : paths) {
            BusinessEntityDescriptorItem businessEntityItemByPath = businessEntityManager.getBusinessEntityItemByPath(descriptor, path.getFirst());
            // Paths that do not resolve to an item produce no element, so the result may be
            // shorter than the input.
            if (businessEntityItemByPath != null) {

                if (path.getSecond() != null) {
                    items.add(new ScreenInfoElement(businessEntityManager.getBusinessEntityItemByPath(descriptor, path.getFirst()), path.getFirst(), path.getSecond()));
                }
                else {
                    items.add(new ScreenInfoElement(businessEntityManager.getBusinessEntityItemByPath(descriptor, path.getFirst()), path.getFirst(), businessEntityItemByPath.getDisplayNameUniv()));
                }
            }
        }
        return items;
    }

    @Override
    public Collection<BusinessEntityDescriptorItem> getItem(BusinessEntityDescriptor descriptor, Collection<String> paths) {
        List<BusinessEntityDescriptorItem> items = Lists.newArrayList();
        for (String path : paths) {
            // A path that cannot be resolved still adds its lookup result, which may be null, so
            // every output position matches its input path.
            items.add(businessEntityManager.getBusinessEntityItemByPath(descriptor, path));
        }
        return items;
    }
}
