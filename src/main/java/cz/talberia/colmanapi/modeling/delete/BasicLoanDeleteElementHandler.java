/*
 * Delete handler for loans that fixes E to BasicLoan and returns the AllocationGraph that results
 * from the removal.
 */
package cz.talberia.colmanapi.modeling.delete;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code BasicLoanDeleteElementHandlerBean}.
 */
@Local
public interface BasicLoanDeleteElementHandler extends AbstractDeleteElementHandler<BasicLoan> {

    AllocationGraph deleteElement(BasicLoan basicLoan, ModelingEntity modelingEntity, MethodExecutionContext ctx);
}
