/*
 * Handles collateral-to-loan connections within a modeling entity, passing the loan first to the
 * shared loan–collateral helper. Before creating a single connection, it asks the change item
 * manager whether this pair has relation change items marked "deleted" in this modeling entity. It
 * then chooses between the helper's drop and create from that answer.
 */
package cz.talberia.colmanejb.modeling.connect;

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
public class CollateralLoanConnectionHandler implements ConnectionHandler<Collateral, BasicLoan> {

    @EJB
    private LoanCollateralConnectionHelper connectionHelper;

    @EJB
    private ChangeItemManager changeItemManager;

    @Override
    public void createConnection(Collateral source, BasicLoan target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // A null list and an empty list both count as "no deleted items", so only a non-empty
        // result sends the call to the helper's drop instead of its create.
        List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(target, source, modelingEntity, "deleted");
        if (items != null && items.size() > 0) {
            connectionHelper.dropConnection(target, source, modelingEntity, ctx);
        } else {
            connectionHelper.createConnection(target, source, modelingEntity, ctx);
        }
    }

    @Override
    public void dropConnection(Collateral source, BasicLoan target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        connectionHelper.dropConnection(target, source, modelingEntity, ctx);
    }

    @Override
    public void createConnections(Collateral collateral, List<BasicLoan> loans, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Bulk creation goes straight to the helper with the loans list first, without the
        // deleted-item check made for a single pair.
        connectionHelper.createConnections(loans, collateral, modelingEntity, ctx);
    }
}
