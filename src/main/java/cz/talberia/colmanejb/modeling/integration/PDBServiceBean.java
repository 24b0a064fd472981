/*
 * Serves allocation requests under bean-managed transactions. Each call builds a
 * PDBServiceExecutor from the container's UserTransaction, the collateral view converter, the loan
 * connection handler and the call arguments, then delegates to its service method. The bean also
 * lets callers mark the current transaction rollback-only; the modeling service does this when it
 * turns a validation error into an error response.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingServiceFault;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanejb.esbintegration.converter.CollateralViewConverter;
import cz.talberia.colmanejb.modeling.PDBService;
import cz.talberia.colmanejb.modeling.connect.MplLoanConnectionHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class PDBServiceBean implements PDBService {

    @Resource
    private UserTransaction userTransaction;

    @EJB
    private CollateralViewConverter collateralViewConverter;

    @EJB
    private MplLoanConnectionHandler mplLoanConnectionHandler;

    @Override
    public AllocateCollateralsResponse service(AllocateCollateralsRequest request, Set<ModelingEntity> relatedModelings, MethodExecutionContext methodExecutionContext)
        throws CollateralModellingServiceFault, SystemException, NotSupportedException, HeuristicRollbackException, HeuristicMixedException, RollbackException, Exception {
        // A new executor is built for each call, so per-request state lives in the executor rather
        // than in this pooled bean. The relatedModelings set is passed as the same instance the
        // caller reads afterwards.
        return new PDBServiceExecutor(userTransaction, collateralViewConverter, mplLoanConnectionHandler, request, relatedModelings, methodExecutionContext).service();
    }

    @Override
    public void setRollbackOnly() throws SystemException {
        // Under the JTA contract, this throws IllegalStateException when no transaction is
        // associated with the current thread.
        userTransaction.setRollbackOnly();
    }
}
