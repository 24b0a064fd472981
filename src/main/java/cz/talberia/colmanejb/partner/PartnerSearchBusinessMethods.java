/*
 * Registers an operation on partner search rows that imports a partner into the application's own
 * records. It asks the partner manager whether a partner with the row's cluid already exists. If
 * none exists, it creates an instance of the row's target class, sets the cluid, loads the client
 * data and returns the result; otherwise it returns null.
 */
package cz.talberia.colmanejb.partner;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colmanapi.partner.PartnerManager;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = PartnerSearch.class)
public class PartnerSearchBusinessMethods {

    /**
     * The descriptor uses the save method key, while the operation object is built with the name
     * ImportPersonOverview.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "ImportPersonOverview")
    WebdpOperationMethod<Partner, PartnerSearch> importPersonOverview() {
        return new WebdpOperationMethod<Partner, PartnerSearch>("ImportPersonOverview") {
            @Override
            protected Partner doProcess(PartnerSearch partnerSearch) {

                // nemusi existovat -> vytvaris ho z dat z PartnerSearch
                if (! EJBHelper.getInstance().getEjb(PartnerManager.class).partnerExistWithCluid(partnerSearch.getCluid())) {
                    // BeanUtils creates an instance of whatever class the search row names, and it
                    // is used as a Partner.
                    Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
                    partner.setCluid(partnerSearch.getCluid());
                    // Only the cluid is set before loading, so the manager's returned partner
                    // carries the loaded data.
                    partner = EJBHelper.getInstance().getEjb(PartnerManager.class).loadClientData(partner, getExecutionContext());

                    return partner;
                } else {
                    // Null means a partner with this cluid already exists, and nothing is created
                    // or loaded.
                    return null;
                }

            }
        };
    }
}
