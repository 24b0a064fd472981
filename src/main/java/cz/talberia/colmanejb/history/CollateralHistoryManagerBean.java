/*
 * Writes one CollateralHistory record for a collateral transition, using the collateral as the
 * recorded entity, as both source and target type, and as the target id, then saves it through the
 * inherited save with the caller's context.
 */
package cz.talberia.colmanejb.history;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colmanapi.history.CollateralHistoryManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.StringUtils;

import javax.ejb.Stateless;

/**
 * Records collateral history by creating CollateralHistory entities.
 *
 */
@Stateless()
public class CollateralHistoryManagerBean extends AbstractManager implements CollateralHistoryManager {

    @Override
    public void createCollateralHistory(Collateral item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, MethodExecutionContext ctx) {
        // item and transition are dereferenced without a check, so both must be non-null.
        CollateralHistory history = new CollateralHistory();
        EntityUtil.setBaseFields(history);
        history.setEntity(item);
        history.setTransition(transition.getText());
        history.setSourceEntity(item.getBusinessEntityDescriptorId());
        history.setTargetEntity(item.getBusinessEntityDescriptorId());
        history.setTargetId(item.getId());
        // An empty description keeps just the collateral's description; otherwise both are joined,
        // so "Flat 1" with "revalued" gives "Flat 1: revalued".
        if (StringUtils.isEmpty(description)) {
            history.setTargetDescription(item.getDescription());
        } else {
            history.setTargetDescription(String.format("%s: %s", item.getDescription(), description));
        }

        save(history, ctx);
    }

}
