/*
 * Declares a local EJB contract, found through a custom lookup in the named EJB module, that runs
 * one collateral allocation request against a set of modeling entities and returns the service
 * response, plus a separate call for rollback handling.
 */
package cz.talberia.colmanejb.modeling;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingServiceFault;
import cz.talberia.colman.model.modeling.ModelingEntity;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.annotation.CustomEJBLookup;

import java.util.Set;

import javax.ejb.Local;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

@Local
@CustomEJBLookup(ejbModule = "cscollateral-ejb")
public interface PDBService {
    /**
     * The throws clause ends with Exception, so callers must handle any checked exception, not
     * only the service fault and the listed JTA transaction exceptions.
     */
    AllocateCollateralsResponse service(AllocateCollateralsRequest request, Set<ModelingEntity> mes, MethodExecutionContext methodExecutionContext)
            throws CollateralModellingServiceFault, SystemException, NotSupportedException, HeuristicRollbackException, HeuristicMixedException, RollbackException, Exception;

    /**
     * Declares the JTA SystemException, so each caller has to catch or rethrow it.
     */
    void setRollbackOnly() throws SystemException;
}
