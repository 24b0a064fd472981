/*
 * Exposes three partner operations to the business-method framework: loading client data, deleting
 * and saving. Each factory method returns a new anonymous operation whose doProcess does the work
 * with the context from getExecutionContext. Delete and save first store that context in a
 * thread-local and then call the partner manager or the CRUD manager. Save stores an
 * organization's registry before the organization itself.
 */
package cz.talberia.colmanejb.partner;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = Partner.class)
public class PartnerBusinessMethods {

    /**
     * Looked up once in the constructor and used by every save operation this container creates,
     * through the outer instance.
     */
    private CrudManager crudManager;

    public PartnerBusinessMethods() {
        crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
    }

    @BusinessMethodDescriptor(methodKey = "loadClientDataMethod", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/loadClientData")
    WebdpOperationMethod<Partner, Partner> loadClientData() {
        return new WebdpOperationMethod<Partner, Partner>("loadClientDataMethod") {
            @Override
            protected Partner doProcess(Partner partner) {
                // The partner returned by the manager replaces the input, so the caller gets
                // whatever instance the manager returns.
                partner = EJBHelper.getInstance().getEjb(PartnerManager.class).loadClientData(partner, getExecutionContext());
                return partner;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<Void, Partner> delete() {
        return new WebdpOperationMethod<Void, Partner>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(Partner partner) {
                // Set before the manager call, so anything that reads
                // MethodExecutionContextTreadLocal during the delete sees this operation's
                // context.
                MethodExecutionContextTreadLocal.set(getExecutionContext());
                EJBHelper.getInstance().getEjb(PartnerManager.class).delete(partner,getExecutionContext());
                // A Void operation, so nothing goes back to the caller.
                return null;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<Partner, Partner> save() {
        return new WebdpOperationMethod<Partner, Partner>("saveBusinessEntityMethod") {
            @Override
            protected Partner doProcess(Partner partner) {
                MethodExecutionContextTreadLocal.set(getExecutionContext());
                if (partner instanceof Organization) {
                    Organization organization = (Organization) partner;
                    // The registry is saved first, and only when it is present; the organization
                    // is saved after it.
                    if (organization.getRegistry() != null) {
                        crudManager.save(organization.getRegistry(), getExecutionContext());
                    }
                }

                // The operation returns the instance that the CRUD manager gives back, not the
                // argument it received.
                partner = crudManager.save(partner, getExecutionContext());
                return partner;
            }
        };
    }
}
