/*
 * Chooses the delete handler for a model element by checking its runtime type. Asset, collateral
 * and loan elements map to their own handlers.
 */
package cz.talberia.colmanejb.modeling.delete;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colmanapi.modeling.delete.AbstractDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.AssetDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.BasicLoanDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.CollateralDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.DeleteElementHandlerFactory;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Class responsible for returning appropriate handlers for different types of entities
 */
@Stateless
public class DeleteElementHandlerFactoryBean implements DeleteElementHandlerFactory {

    @EJB
    private AssetDeleteElementHandler assetDeleteElementHandler;

    @EJB
    private CollateralDeleteElementHandler collateralDeleteElementHandler;

    @EJB
    private BasicLoanDeleteElementHandler basicLoanDeleteElementHandler;

    @Override
    public <E extends AttachableToModel<?>> AbstractDeleteElementHandler getDeleteElementHandler(E entity) {

        // Types are tested in this order. MultiPurposeLine and BasicLoan both map to the loan
        // handler.
        if (entity instanceof CollateralAsset) {
            return assetDeleteElementHandler;
        } else if (entity instanceof Collateral) {
            return collateralDeleteElementHandler;
        } else if (entity instanceof MultiPurposeLine) {
            return basicLoanDeleteElementHandler;
        } else if (entity instanceof BasicLoan) {
            return basicLoanDeleteElementHandler;
        }

        // Any other type, or a null entity, yields null, so callers must check the result.
        return null;
    }

}
