/*
 * Handles loan-to-collateral connections within a modeling entity through the shared
 * loan–collateral helper. Creating a connection looks up relation change items for the pair that
 * are marked "deleted". If any exist, it drops the connection instead of creating it; dropping
 * always delegates straight to the helper.
 */
package cz.talberia.colmanejb.modeling.connect;

import com.auth0.jwt.internal.org.apache.commons.lang3.NotImplementedException;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanejb.modeling.connect.util.LoanCollateralConnectionHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class LoanCollateralConnectionHandler implements ConnectionHandler<BasicLoan, Collateral> {

    @EJB
    private LoanCollateralConnectionHelper connectionHelper;

    @EJB
    private ChangeItemManager changeItemManager;

    @Override
    public void createConnection(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loan, collateral, modelingEntity, "deleted");
        if (items != null && items.size() > 0) {
            // Goes through this class's own dropConnection, which only forwards to the helper, so
            // the result matches the collateral-to-loan handler calling the helper's drop
            // directly.
            dropConnection(loan, collateral, modelingEntity, ctx);
        } else {
            connectionHelper.createConnection(loan, collateral, modelingEntity, ctx);
        }
    }

    @Override
    public void dropConnection(BasicLoan basicLoan, Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        connectionHelper.dropConnection(basicLoan, collateral, modelingEntity, ctx);
    }

    @Override
    public void createConnections(BasicLoan source, List<Collateral> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Bulk linking from one loan always throws; only the collateral-to-loan direction supports
        // createConnections.
        throw new NotImplementedException("Loan linking to multiple Collaterals method not implemented");
    }
}
