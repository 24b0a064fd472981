/*
 * Local EJB contract for description work on partner roles and partners. Two void
 * calculateDescription overloads, one for a role and one for a partner, each take a force flag.
 * Two methods return a CSDynamicBaseEntity from a role or an entity, and one collects child roles
 * filtered by an attribute array.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;

import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code PartnerRoleDescriptionManagerBean}.
 */
@Local
public interface PartnerRoleDescriptionManager {

    void calculateDescription(PartnerRole partnerRole, boolean forcePledgerDescriptionUpdate);

    CSDynamicBaseEntity calculateConnectedEntiyDesc(PartnerRole entity);

    Set<PartnerRole> getChildPartnerRoles(PartnerRole partnerRole, String[] parmRoleAttributes);

    CSDynamicBaseEntity calculatePartnerRolesConnectedEntiyDesc(CSDynamicBaseEntity entity);

    void calculateDescription(Partner partner, boolean forcePledgerDescriptionUpdate);
}
