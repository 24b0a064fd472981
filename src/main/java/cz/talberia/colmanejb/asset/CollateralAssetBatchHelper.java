/*
 * Shared helpers for the asset batch. They unwrap Hibernate proxies, read the system date with or
 * without time from the batch manager, and decide whether an asset counts as being in modeling.
 * isAssetModeling loads the asset's collaterals on demand through a query by id and then judges by
 * their states and by the current modeling reference.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colmanapi.batch.CSBatchManager;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

@Stateless
@LocalBean
public class CollateralAssetBatchHelper
{
    @EJB
    private CrudManager crudManager;
    @EJB
    private CSBatchManager batchManager;

    /**
     * For a HibernateProxy this returns the target from its lazy initializer, which loads the
     * entity if it is not loaded yet. Any other value is returned unchanged, and null is returned
     * as null. The cast back to E is unchecked.
     */
    public static <E> E getImplementation(E object)
    {
        if (object instanceof HibernateProxy)
        {
            object = (E) ((HibernateProxy)object).getHibernateLazyInitializer().getImplementation();
        }
        
        return object;
    }

    /**
     * The date comes from the batch manager's system date, not from the machine clock.
     * getTodayWithTime below reads the same source with the time included.
     */
    public Date getToday()
    {
        return batchManager.getSystemDate();
    }

    public Date getTodayWithTime()
    {
        return batchManager.getSysdateWithTime();
    }

    /**
     * When the asset has collaterals, the collateral states alone decide the result. If any
     * collateral is activated, preactivated or terminated, the answer is false. If none is, the
     * answer is true even when there is no current modeling. With no collaterals, the answer is
     * true only when currentModeling is set. For example, two collaterals in other states give
     * true, and adding one terminated collateral turns the result to false.
     */
    public boolean isAssetModeling(CollateralAsset asset)
    {
        boolean result = false;

        asset = fetchAsset(asset);

        result = asset.getCurrentModeling() != null;

        if (CollectionUtils.isNotEmpty(asset.getCollaterals()))
        {
            final Set<String> COLLATERAL_STATES = Sets.newHashSet("activated", "preactivated", "terminated");
            for (Collateral collateral : asset.getCollaterals())
            {
                if (COLLATERAL_STATES.contains(collateral.getState()))
                {
                    return false;
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Collaterals are queried only when the asset has an id and its collection is still an
     * uninitialized lazy proxy. The list is copied from the first result. An empty result leaves
     * the asset as it was.
     */
    private CollateralAsset fetchAsset(CollateralAsset asset)
    {
        if (asset.getId() == null || Hibernate.isInitialized(asset.getCollaterals()))
        {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<>();
        params.put("entityId", asset.getId());
        List<Join> joins = Lists.newArrayList(new Join("collaterals"));

        List<CollateralAsset> entities = crudManager.findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities))
        {
            asset.setCollaterals(entities.get(0).getCollaterals());
        }

        return asset;
    }
}
