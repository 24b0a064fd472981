/*
 * Describes the partner roles moved in a merge or split, using the "slavePartner" and
 * "partnerRoleList" custom attributes. Each role adds "unified name / cluid / role type" for the
 * slave partner. Collateral provider roles also get " / collateral ID". The attributes are cast
 * without checks, so both must be present with these types.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;

import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.List;
import java.util.Map;

@NotificationResolverDescriptor(id="mergeSplitPartnerRoleList")
public class MergeSplitPartnerResolver implements NotificationResolver {

	@Override
	public String resolve(TaskNotification notification, BusinessEntityHolder<?> notificationSource, Map<String, Object> customAttrs) {
		Partner masterPartner = (Partner)customAttrs.get("masterPartner");
		
		Partner slavePartner = (Partner)customAttrs.get("slavePartner");
		
		@SuppressWarnings("unchecked")		
		List<PartnerRole> partnerRoleList = (List<PartnerRole>)customAttrs.get("partnerRoleList");

		StringBuffer sb = new StringBuffer();
		// Role entries are appended one directly after another, with no text placed between them.
		for (PartnerRole partnerRole:partnerRoleList)
		{
			sb.append(slavePartner.getUnifiedName() + " / " + slavePartner.getCluid()+" / "+
					  partnerRole.getPartnerRoleType());
			
			if (partnerRole instanceof CollateralProvider) {
				Collateral collateral = ((CollateralProvider) partnerRole).getCollateral();
				sb.append(" / " + collateral.getCollateralID());				
			}
		}
		
		return sb.toString();
	}

}
