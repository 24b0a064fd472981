/*
 * Picks the connection handler for a source and target by comparing their graph elements. It
 * returns one of six injected stateless handlers, or a do-nothing handler for any other pairing.
 * Callers get a raw ConnectionHandler and should call create, drop or bulk create on it with the
 * source and target in the same order they were looked up. Loan sides of the collateral and asset
 * pairings are matched against the GRAPH_LOANS set, while the two MPL pairings require exactly
 * LOAN.
 */
package cz.talberia.colmanejb.modeling.connect;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class ConnectHandlerFactory {
    @EJB
    private LoanCollateralConnectionHandler loanCollateralConnectionHandler;
    @EJB
    private MplLoanConnectionHandler mplLoanConnectionHandler;
    @EJB
    private LoanMplConnectionHandler loanMplConnectionHandler;
    @EJB
    private CollateralLoanConnectionHandler collateralLoanConnectionHandler;
    @EJB
    private LoanAssetConnectionHandler loanAssetConnectionHandler;
    @EJB
    private AssetLoanConnectionHandler assetLoanConnectionHandler;

    /**
     * The checks run in order and the first match wins. For example, a source whose graph element
     * is ASSET and a target whose element is in GRAPH_LOANS fails the first three tests and
     * returns the asset-to-loan handler. A null source or target fails with a NullPointerException
     * at its getGraphElement call.
     */
    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> ConnectionHandler getConnectionHandler(S source, T target) {

        if (GraphElement.GRAPH_LOANS.contains(source.getGraphElement()) && target.getGraphElement() == GraphElement.COLLATERAL)
            return loanCollateralConnectionHandler;
        else if (source.getGraphElement() == GraphElement.COLLATERAL && GraphElement.GRAPH_LOANS.contains(target.getGraphElement()))
            return collateralLoanConnectionHandler;
        else if (GraphElement.GRAPH_LOANS.contains(source.getGraphElement()) && target.getGraphElement() == GraphElement.ASSET)
            return loanAssetConnectionHandler;
        else if (source.getGraphElement() == GraphElement.ASSET && GraphElement.GRAPH_LOANS.contains(target.getGraphElement()))
            return assetLoanConnectionHandler;
        else if (source.getGraphElement() == GraphElement.MPL && target.getGraphElement() == GraphElement.LOAN)
            return mplLoanConnectionHandler;
        else if (source.getGraphElement() == GraphElement.LOAN && target.getGraphElement() == GraphElement.MPL)
            return loanMplConnectionHandler;
        else
            return new ConnectionHandler<AttachableToModel<?>, AttachableToModel<?>>() {
                @Override
                public void createConnection(AttachableToModel<?> source, AttachableToModel<?> target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
                    //creation of this connection is not supported
                }

                @Override
                public void dropConnection(AttachableToModel<?> source, AttachableToModel<?> target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
                    //dropping of this connection is not supported
                }

                // Left empty like the other two methods, so bulk creation for an unsupported pair
                // is ignored instead of failing.
                @Override
                public void createConnections(AttachableToModel<?> source, List<AttachableToModel<?>> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

                }
            };
    }

}
