/*
 * Exposes save and delete operations for BasicLoan entities to the business-method framework, each
 * built as a WebdpOperationMethod whose doProcess does the work. Save takes one of two paths: in
 * end-of-day mode it stores the loan straight through CrudManager, otherwise it refreshes the loan
 * against a chosen modeling entity and saves through BasicLoanManager. Both paths then copy the
 * saved id onto the input loan and record any change of agreement number against the pre-save
 * snapshot held in the transition context. Delete reads the loan's related modelings, deletes the
 * loan with a flush, and then activates those modelings again.
 */
package cz.talberia.colmanejb.loan;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.loan.LoanAgreementNumberHistoryManager;
import cz.talberia.colmanapi.modeling.ModelingManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

@BusinessMethodContainer(businessEntityClass = BasicLoan.class)
public class BasicLoanBusinessMethods {
    /**
     * Resolved once, when each instance is created, and shared by every save operation that
     * instance builds.
     */
    private LoanAgreementNumberHistoryManager loanAgreementNumberHistoryManager =
        EJBHelper.getInstance().getEjb(LoanAgreementNumberHistoryManager.class);

    /**
     * Takes the pre-save snapshot of the loan from the transition context and passes it with the
     * new state to the history manager, which decides whether an old agreement number has to be
     * recorded.
     */
    private void trackAgreementNumberChange(BasicLoan loan, MethodExecutionContext executionContext) {
        TransitionExecutionContext ctx = executionContext.getTransitionExecutionContext();
        BasicLoan loanBeforeSave = (BasicLoan) ctx.getEntityBeforeSave();
        loanAgreementNumberHistoryManager.trackChange(loanBeforeSave, loan, executionContext);
    }

    @BusinessMethodDescriptor(
                              methodKey = "saveBusinessEntityMethod",
                              type = BusinessMethodType.OPERATION,
                              nameUniv = "wdp/50")
    WebdpOperationMethod<BasicLoan, BasicLoan> save() {
        return new WebdpOperationMethod<BasicLoan, BasicLoan>("saveBusinessEntityMethod") {

            @Override
            protected BasicLoan doProcess(BasicLoan loan) {
                BasicLoan savedLoan = null;
                TransitionExecutionContext ctx = getExecutionContext().getTransitionExecutionContext();
                // End-of-day mode is only read from CSTransitionExecutionContextImpl, so any other
                // context type takes the modeling path; the end-of-day path skips both the refresh
                // and the modeling lookup.
                if (ctx instanceof CSTransitionExecutionContextImpl && ((CSTransitionExecutionContextImpl) ctx).isEodMode()) {
                    savedLoan = EJBHelper.getInstance().getEjb(CrudManager.class).save(loan, getExecutionContext());
                } else {
                    // A newly created change item's model takes precedence; the loan's current
                    // modeling is used only when no such item exists.
                    ModelingEntity modelingEntity = loan.getNewlyCreatedChangeItem() != null ? loan.getNewlyCreatedChangeItem().getModel() : loan.getCurrentModeling();
                    // The refresh runs before the save so that the loan's state matches the chosen
                    // modeling when it is stored.
                    EJBHelper.getInstance().getEjb(BasicLoanManager.class).refreshLoan(loan, modelingEntity, false, getExecutionContext());
                    savedLoan = EJBHelper.getInstance().getEjb(BasicLoanManager.class).save(loan, modelingEntity, getExecutionContext());
                }
                // The saved object can be a different instance from the input, so the id is copied
                // back to keep the caller's loan in step with what was persisted.
                loan.setId(savedLoan.getId());
                // Tracking runs only after the save has succeeded, so a failed save records no
                // history.
                trackAgreementNumberChange(loan, getExecutionContext());
                return savedLoan;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<BasicLoan, BasicLoan> delete() {
        return new WebdpOperationMethod<BasicLoan, BasicLoan>("deleteBusinessEntityMethod") {
            @Override
            protected BasicLoan doProcess(BasicLoan loan) {
                ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
                // Related modelings are read before the delete, while the loan can still be used
                // to look them up.
                List<ModelingEntity> relatedModelings = modelingManager.getRelatedModelings(loan);
                EJBHelper.getInstance().getEjb(BasicLoanManager.class).deleteWithFlush(loan, getExecutionContext());
                // Copying into a HashSet removes duplicate modelings, so each one is activated
                // only once.
                modelingManager.activateModels(Sets.newHashSet(relatedModelings), getExecutionContext());
                // A delete returns no entity.
                return null;
            }
        };
    }

}
