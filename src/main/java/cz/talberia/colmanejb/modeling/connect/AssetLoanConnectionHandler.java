/*
 * Handles asset-to-loan connections within a modeling entity by forwarding them to the shared
 * loan–asset helper. It moves the loan to the first argument, so this direction and the
 * loan-to-asset direction end in the same helper calls.
 */
package cz.talberia.colmanejb.modeling.connect;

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
public class AssetLoanConnectionHandler implements ConnectionHandler<CollateralAsset, BasicLoan> {

    /**
     * Same helper type that the loan-to-asset handler uses; its methods take the loan, or the list
     * of loans, before the asset.
     */
    @EJB
    private LoanAssetConnectionHelper helper;

    @Override
    public void createConnection(CollateralAsset source, BasicLoan target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // The arguments are swapped: the helper gets the target loan first and the source asset
        // second.
        helper.createConnection(target, source, modelingEntity, ctx);
    }

    @Override
    public void dropConnection(CollateralAsset source, BasicLoan target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        //not supported
    }

    @Override
    public void createConnections(CollateralAsset source, List<BasicLoan> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        helper.createConnections(targets, source, modelingEntity, ctx);
    }
}
