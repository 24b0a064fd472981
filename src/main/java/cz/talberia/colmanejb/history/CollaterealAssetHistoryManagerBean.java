/*
 * Writes one CollateralAssetHistory record for a transition on an asset-related item, saved
 * through the inherited save with the caller's context.
 */
package cz.talberia.colmanejb.history;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colmanapi.history.CollateralAssetHistoryManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.StringUtils;

import javax.ejb.Stateless;

/**
 * Records asset history by creating CollateralAssetHistory entities.
 *
 */
@Stateless()
public class CollaterealAssetHistoryManagerBean extends AbstractManager implements CollateralAssetHistoryManager {

    @Override
    public void createCollateralAssetHistory(CollateralAssetHistoryItem item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, MethodExecutionContext ctx) {
        // A null item is ignored and nothing is recorded; transition and the item's asset must
        // still be non-null.
        if (item == null) {
            return;
        }
        CollateralAssetHistory history = new CollateralAssetHistory();
        EntityUtil.setBaseFields(history);
        // The history belongs to the item's asset and names the asset's type as source, while the
        // target type and id come from the item itself.
        history.setEntity(item.getAsset());
        history.setTransition(transition.getText());
        history.setSourceEntity(item.getAsset().getBusinessEntityDescriptorId());
        history.setTargetEntity(item.getBusinessEntityDescriptorId());
        history.setTargetId(item.getId());
        // An empty description keeps the item description alone; otherwise the result reads "item
        // description: description".
        if (StringUtils.isEmpty(description)) {
            history.setTargetDescription(item.getDescription());
        } else {
            history.setTargetDescription(String.format("%s: %s", item.getDescription(), description));
        }

        save(history, ctx);
    }

}
