/*
 * Handles MPL-to-loan connections by forwarding create and drop to the shared loan–MPL helper in
 * the order received, MPL first and loan second.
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
public class MplLoanConnectionHandler implements ConnectionHandler<MultiPurposeLine, BasicLoan> {

    /**
     * Same helper type as the loan-to-MPL handler, so both directions end in the same helper calls
     * for a given pair.
     */
    @EJB
    private LoanMplConnectionHelper helper;

    @Override
    public void createConnection(MultiPurposeLine source, BasicLoan target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        helper.createConnection(source, target, modelingEntity, ctx);
    }

    @Override
    public void dropConnection(MultiPurposeLine source, BasicLoan target, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        helper.dropConnection(source, target, modelingEntity, ctx);
    }

    @Override
    public void createConnections(MultiPurposeLine source, List<BasicLoan> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Always throws; bulk linking is not available in either MPL direction, so callers link
        // one loan per createConnection call.
        throw new NotImplementedException("MPL linking to mupltiple Loans method not implemented.");
    }
}
