/*
 * Asks the delete-handler factory for a handler for fresh, unsaved instances of each element type,
 * and checks the interface of each handler it returns. The choice depends only on the element's
 * type, so no stored data or context is needed.
 */
package cz.talberia.colmanejb.modeling.delete;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colmanapi.modeling.delete.AssetDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.BasicLoanDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.CollateralDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.DeleteElementHandlerFactory;
import cz.talberia.colmanejb.ContainerTestSupport;

public class DeleteElementHandlerFactoryBeanTest {

    @Test
    public void eachElementTypeGetsItsHandler() throws Exception {
        DeleteElementHandlerFactory factory = ContainerTestSupport.lookup("DeleteElementHandlerFactoryBean", DeleteElementHandlerFactory.class);

        // An asset gets the asset handler and a collateral gets the collateral handler.
        assertTrue(factory.getDeleteElementHandler(new CollateralAsset()) instanceof AssetDeleteElementHandler);
        assertTrue(factory.getDeleteElementHandler(new Collateral()) instanceof CollateralDeleteElementHandler);
        // A MultiPurposeLine and a BasicLoan both map to the BasicLoan handler.
        assertTrue(factory.getDeleteElementHandler(new MultiPurposeLine()) instanceof BasicLoanDeleteElementHandler);
        assertTrue(factory.getDeleteElementHandler(new BasicLoan()) instanceof BasicLoanDeleteElementHandler);
    }
}
