/*
 * Handles loan-to-multi-purpose-line connections by forwarding create and drop to the shared
 * loan–MPL helper with the arguments reversed. The helper therefore always gets the MPL first and
 * the loan second.
 */
package cz.talberia.colmanejb.modeling.connect;

import com.auth0.jwt.internal.org.apache.commons.lang3.NotImplementedException;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanejb.modeling.connect.util.LoanMplConnectionHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class LoanMplConnectionHandler implements ConnectionHandler<BasicLoan, MultiPurposeLine> {

    @EJB
    private LoanMplConnectionHelper helper;

    @Override
    public void createConnection(BasicLoan source, MultiPurposeLine target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // The order is swapped, target MPL first and source loan second, matching how the
        // MPL-to-loan handler calls the same helper.
        helper.createConnection(target, source, modelingEntity, ctx);
    }

    @Override
    public void dropConnection(BasicLoan source, MultiPurposeLine target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        helper.dropConnection(target, source, modelingEntity, ctx);
    }

    @Override
    public void createConnections(BasicLoan source, List<MultiPurposeLine> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Always throws, so a loan must be linked to MPLs one pair at a time.
        throw new NotImplementedException("BasicLoan linking to mupltiple MPL method not implemented.");
    }
}
