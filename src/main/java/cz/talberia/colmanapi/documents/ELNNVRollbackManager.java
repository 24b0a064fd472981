/*
 * Local EJB contract with a backup step taking an ELNNV with a FunctionalUnit, and a rollback step
 * taking the ELNNV and an execution context.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.documents.ELNNV;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code ELNNVRollbackManagerBean}.
 */
@Local
public interface ELNNVRollbackManager {

    void backup(ELNNV elnnv, FunctionalUnit functionalUnit);

    void rollback(ELNNV elnnv, MethodExecutionContext executionContext);
}
