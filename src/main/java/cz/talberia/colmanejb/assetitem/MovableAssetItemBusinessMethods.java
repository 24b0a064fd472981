/*
 * Registers a save operation for movable asset items with the business-method framework: the
 * container annotation binds the class to MovableAssetItem, and save() builds a save method whose
 * doSave passes the entity and the method's execution context to the CRUD manager.
 */
package cz.talberia.colmanejb.assetitem;

import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colmanapi.asset.CollateralAssetManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = MovableAssetItem.class)
public class MovableAssetItemBusinessMethods {

    /**
     * Both managers are resolved through EJBHelper during construction, once per instance of this
     * class.
     */
    private final BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    private final CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);

    /**
     * The methodKey here is the same key string passed to BaseSaveMethod below.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<MovableAssetItem, MovableAssetItem> save() {
        return new BaseSaveMethod<MovableAssetItem, MovableAssetItem>("saveBusinessEntityMethod") {

            @Override
            protected MovableAssetItem doSave(MovableAssetItem entity) {
                // The CRUD manager is looked up on every save. The entity is cast to AuditedEntity
                // for the call and the result is cast back, so a returned object of another type
                // throws ClassCastException.
                return (MovableAssetItem) EJBHelper.getInstance().getEjb(CrudManager.class)
                        .save((AuditedEntity) entity, getExecutionContext());
            }
        };
    }
}
