/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.fieldtypeprovider;

import javax.ejb.Stateless;

import hu.appello.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;

/** {@link FieldTypeProviderManager}: the type recorded in the descriptor item. */
@Stateless
public class FieldTypeProviderManagerBean implements FieldTypeProviderManager {

    @Override
    public Class<?> getFieldJavaType(BusinessEntityDescriptorItem item) {
        return item == null ? null : item.getJavaType();
    }
}
