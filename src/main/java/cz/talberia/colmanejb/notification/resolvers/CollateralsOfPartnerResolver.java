/*
 * Fills the collateralsOfPartner placeholder with a partner's collateral IDs, joined by a comma
 * and a space. Only collaterals that are modeled, approved, preactivated or activated are listed,
 * and an entity that is not a Partner gives an empty string.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolver information about collaterals of given partner.
 */
@NotificationResolverDescriptor(id = "collateralsOfPartner")
public class CollateralsOfPartnerResolver implements NotificationResolver {

    /**
     * Looked up through EJBHelper once per resolver instance.
     */
    private final CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);

    @Override
    public String resolve(TaskNotification notification, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs) {
        StringBuilder result = new StringBuilder();
        // The still-empty builder doubles as the result for an unsupported entity.
        if (!(entity instanceof Partner)) {
            return result.toString(); // invalid selector
        }
        // The state filter is passed as the text values of the Collateral.States constants.
        Set<Collateral> collaterals = collateralManager.getCollaterals((Partner) entity,
                new HashSet<>(Arrays.asList(Collateral.States.MODELED.getText(),
                        Collateral.States.APPROVED.getText(),
                        Collateral.States.PREACTIVATED.getText(),
                        Collateral.States.ACTIVATED.getText())));
        for (Collateral collateral : collaterals) {
            // The separator goes only between IDs: collaterals C1 and C2 give "C1, C2", and a
            // single collateral gives just its ID.
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(collateral.getCollateralID());
        }
        return result.toString();
    }

    private String getCollateralDescription(Collateral collateral) {
        StringBuilder sb = new StringBuilder();
        sb.append(collateral.getDescription());
        sb.append(", ");
        sb.append(collateral.getCollateralID());
        return sb.toString();
    }
}
