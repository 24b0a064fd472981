/*
 * Local EJB contract for two collateral managing service calls: registering collaterals and
 * setting a model state. Besides the service fault, both declare the javax.transaction exceptions
 * thrown when beginning and committing a transaction, so callers must handle transaction failures
 * as well as business faults.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingServiceFault;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateResponse;
import cz.talberia.colman.model.monitor.InboundCallsLog;

import hu.appello.webdp.util.annotation.CustomEJBLookup;

import javax.ejb.Local;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

@Local
@CustomEJBLookup(ejbModule = "cscollateral-ejb")
public interface CMSManager {
    
    /**
     * Unlike setModelState, this also takes an InboundCallsLog from the caller along with the
     * request.
     */
    public RegisterCollateralsResponse registerCollaterals(RegisterCollateralsRequest request, InboundCallsLog inboundCallsLog) throws CollateralManagingServiceFault, SystemException,
            HeuristicRollbackException, HeuristicMixedException, RollbackException, NotSupportedException;
    
    /**
     * Declares the same fault and transaction exceptions as registerCollaterals, listed in a
     * different order.
     */
    public SetModelStateResponse setModelState(SetModelStateRequest request)
            throws CollateralManagingServiceFault, SystemException, NotSupportedException,
            HeuristicRollbackException, HeuristicMixedException, RollbackException;
}
