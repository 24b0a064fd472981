/*
 * Fills the assetsOfPartner placeholder with the partner's assets in state modeled, one line per
 * asset, as description, comma and asset id. Any entity that is not a Partner yields an empty
 * string.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.asset.CollateralAssetManager;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolver information about assets of given partner.
 */
@NotificationResolverDescriptor(id = "assetsOfPartner")
public class AssetsOfPartnerResolver implements NotificationResolver {

    /**
     * Looked up through EJBHelper once, when the resolver is created.
     */
    private final CollateralAssetManager assetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);

    @Override
    public String resolve(TaskNotification notification, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs) {
        StringBuilder result = new StringBuilder();
        if (!(entity instanceof Partner)) {
            return result.toString(); // invalid selector
        }
        Set<CollateralAsset> assets = assetManager.getCollateralAssets((Partner) entity, new HashSet<>(Arrays.asList("modeled")));
        for (CollateralAsset asset : assets) {
            // The newline goes only between entries, so two assets give "D1, A1\nD2, A2" with no
            // trailing break, and no assets give an empty string.
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(getAssetDescription(asset));
        }
        return result.toString();
    }

    /**
     * A null description or id is appended as the text null by StringBuilder.
     */
    private String getAssetDescription(CollateralAsset asset) {
        StringBuilder sb = new StringBuilder();
        sb.append(asset.getDescription());
        sb.append(", ");
        sb.append(asset.getAssetId());
        return sb.toString();
    }
}
