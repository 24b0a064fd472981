/*
 * Handles loan-to-asset connections by passing the loan and the asset to the shared loan–asset
 * helper in the order it receives them.
 */
package cz.talberia.colmanejb.modeling.connect;

import com.auth0.jwt.internal.org.apache.commons.lang3.NotImplementedException;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanejb.modeling.connect.util.LoanAssetConnectionHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class LoanAssetConnectionHandler implements ConnectionHandler<BasicLoan, CollateralAsset> {
    
    @EJB
    private LoanAssetConnectionHelper helper;
    
    
    @Override
    public void createConnection(BasicLoan source, CollateralAsset target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // No reordering is needed here, unlike in the asset-to-loan handler, because the helper
        // takes the loan first.
        helper.createConnection(source, target, modelingEntity, ctx);
    }

    @Override
    public void dropConnection(BasicLoan source, CollateralAsset target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        //not supported
    }

    @Override
    public void createConnections(BasicLoan source, List<CollateralAsset> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Bulk linking from one loan always throws, so callers must connect a loan to its assets
        // one pair at a time with createConnection.
        throw new NotImplementedException("Loan linking to multiple CollateralAssets method not implemented");
    }
}
