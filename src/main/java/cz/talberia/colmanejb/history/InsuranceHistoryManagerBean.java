/*
 * Writes one InsuranceHistory record for an insurance transition, with the insurance as recorded
 * entity, source and target type, and target id, then saves it through the inherited save in the
 * caller's context.
 */
package cz.talberia.colmanejb.history;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.history.InsuranceHistory;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.history.InsuranceHistoryManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.StringUtils;

import javax.ejb.Stateless;

/**
 * Records insurance history by creating InsuranceHistory entities.
 *
 */
@Stateless()
public class InsuranceHistoryManagerBean extends AbstractManager implements InsuranceHistoryManager {

    @Override
    public void createInsuranceHistory(Insurance item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, MethodExecutionContext ctx) {
        // item and transition are dereferenced without a null check, so both must be non-null.
        InsuranceHistory history = new InsuranceHistory();
        EntityUtil.setBaseFields(history);
        history.setEntity(item);
        history.setTransition(transition.getText());
        history.setSourceEntity(item.getBusinessEntityDescriptorId());
        history.setTargetEntity(item.getBusinessEntityDescriptorId());
        history.setTargetId(item.getId());
        // An empty description keeps the insurance description alone; otherwise it is appended
        // after a colon, as "Policy A: renewed".
        if (StringUtils.isEmpty(description)) {
            history.setTargetDescription(item.getDescription());
        } else {
            history.setTargetDescription(String.format("%s: %s", item.getDescription(), description));
        }

        save(history, ctx);
    }

}
