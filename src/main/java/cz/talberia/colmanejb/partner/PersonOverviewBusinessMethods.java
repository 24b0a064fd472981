/*
 * Registers two OPERATION business methods for the PersonOverview entity with the webdp framework
 * through annotations, each factory returning a fresh anonymous WebdpOperationMethod whose
 * doProcess does the work. Import looks up the PersonOverviewManager EJB and passes the entity to
 * it, returning no value; save hands back its input.
 */
package cz.talberia.colmanejb.partner;

import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colmanapi.partner.PersonOverviewManager;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

/**
 * PersonOverview business entity business methods class
 */
@BusinessMethodContainer(businessEntityClass = PersonOverview.class)
public class PersonOverviewBusinessMethods {

    /**
     * Import business method
     *
     * @return import operation method
     */
    @BusinessMethodDescriptor(methodKey = "ImportPersonOverview",
            type = BusinessMethodType.OPERATION,
            nameUniv = "ImportPersonOverview")
    WebdpOperationMethod<Void, PersonOverview> importPersonOverview() {
        // The key passed to the constructor matches the methodKey in the annotation above.
        return new WebdpOperationMethod<Void, PersonOverview>("ImportPersonOverview") {
            @Override
            protected Void doProcess(PersonOverview personOverview) {
                // The manager EJB is looked up on every invocation rather than kept between calls.
                PersonOverviewManager personOverviewManager = EJBHelper.getInstance().getEjb(PersonOverviewManager.class);
                personOverviewManager.importPersonOverview(personOverview);
                return null;
            }
        };
    }

    /**
     * Save business method
     *
     * @return save entity operation method
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/17901")
    WebdpOperationMethod<PersonOverview, PersonOverview> saveBusinessEntity() {
        return new WebdpOperationMethod<PersonOverview, PersonOverview>("saveBusinessEntityMethod") {
            @Override
            protected PersonOverview doProcess(PersonOverview businessEntity) {
                // Nothing is written to storage here; the same instance received is returned as
                // the result.
                return businessEntity;
            }
        };
    }
}
