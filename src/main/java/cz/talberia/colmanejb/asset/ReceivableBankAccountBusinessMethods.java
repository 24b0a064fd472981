/*
 * Registers the delete operation for receivable bank accounts: it removes the account's
 * reservation through the account reservation service wrapper before deleting the entity, so a
 * failed reservation call leaves the account in place.
 */
package cz.talberia.colmanejb.asset;

import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.Fault;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BaseDeleteMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BusinessMethodContainer(businessEntityClass = ReceivableBankAccount.class)
public class ReceivableBankAccountBusinessMethods {

    private static final Logger logger = LoggerFactory.getLogger(ReceivableBankAccountBusinessMethods.class.getName());

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<Void, ReceivableBankAccount> delete() {
        // The reservation is removed and the account saved first; if that throws, the delete below
        // is never reached.
        return new BaseDeleteMethod<ReceivableBankAccount>("deleteBusinessEntityMethod") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doDelete(ReceivableBankAccount businessEntity) {
                deleteAccountReservation(businessEntity, getExecutionContext());
                getCrudManager().delete(businessEntity, getExecutionContext());
            }
        };
    }

    /**
     * Deletes the account reservation of the given receivable bank account and saves the account.
     *
     * @param receivableBankAccount
     */
    protected static void deleteAccountReservation(ReceivableBankAccount receivableBankAccount, MethodExecutionContext executionContext) {
        // Looked up through EJBHelper because the method is static and cannot use injected beans.
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        ReceivableAsset receivableAsset = receivableBankAccount.getReceiveable();

        try {
            AccountReservationServiceWrapper accountReservationServiceWrapper = new AccountReservationServiceWrapper();
            accountReservationServiceWrapper.convertDeleteAccountReservationForReceivableBankAccount(receivableAsset, receivableBankAccount);

            // Save only if account reservation was deleted
            crudManager.save(receivableBankAccount, executionContext);

        } catch (ValidationException e) {
            // Detaching the owning receivable asset takes it out of the persistence context, so
            // pending changes to it are not flushed; the validation error is then rethrown
            // unchanged.
            crudManager.getEntityManager().detach(receivableAsset);
            throw e;
        } catch (Fault e) {
            // Service faults are logged and rethrown unchecked, which also stops the caller's
            // entity delete.
            logger.error("Error creating account reservation", e);
            throw new RuntimeException("Cannot create account reservation.", e);
        }
    }
}
