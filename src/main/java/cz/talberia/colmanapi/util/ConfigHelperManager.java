/*
 * Local EJB contract that, given a business entity descriptor and a collection of paths, returns
 * either screen-info elements (paths given as string pairs) or descriptor items (paths given as
 * plain strings).
 */
package cz.talberia.colmanapi.util;

import cz.talberia.colmanapi.ScreenInfoElement;

import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.util.Pair;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Business interface of {@code ConfigHelperManagerBean}.
 */
@Local
public interface ConfigHelperManager {

    Collection<ScreenInfoElement> getItemNew(BusinessEntityDescriptor descriptor, Collection<Pair<String,String>> paths);

    Collection<BusinessEntityDescriptorItem> getItem(BusinessEntityDescriptor descriptor, Collection<String> paths);
}
