/*
 * Derives an asset's date of last evaluation and date of last monitoring from its active
 * evaluations. Both values come from getLastEvaluation, called with a set of evaluation types to
 * exclude. For the last-evaluation date, that set also contains every evaluation type whose
 * code-list description mentions a monitoring type. "H" is excluded only for assets that are not
 * floating. A date is set to null when no evaluation matches. The monitoring date is only touched
 * when the subtype settings require monitoring.
 */
package cz.talberia.colmanejb.asset;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.common.ModuleSpecificEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;

@Stateless
@LocalBean
public class CollateralAssetBatchLastDate
{
    @EJB
    private CrudManager crudManager;
    @EJB
    private CodeListManager codeListManager;
    @EJB
    private CollateralAssetManager collateralAssetManager;

    public void calculateDateOfLastEvaluation(CollateralAsset asset)
    {
        // The set must stay mutable because monitoring types are added to it below. Floating
        // assets exclude only W1, and all other assets exclude H and W1.
        Set<String> excludedTypes = null;
        if (asset.isFloatingAsset())
        {
            excludedTypes = new HashSet<>(Arrays.asList("W1"));
        }
        else
        {
            excludedTypes = new HashSet<>(Arrays.asList("H", "W1"));
        }
        Set<String> monitoringValuationTypes = getMonitoringValuationTypes();
        if (CollectionUtils.isNotEmpty(monitoringValuationTypes))
        {
            excludedTypes.addAll(monitoringValuationTypes);
        }
        Evaluation evaluation = getLastEvaluation(asset, excludedTypes);
        if (evaluation == null)
        {
            asset.setDateOfLastEvaluation(null);
        }
        else
        {
            asset.setDateOfLastEvaluation(evaluation.getEvaluationFinishedDate());
        }
    }

    /**
     * The query considers active evaluations of the asset whose type is not excluded. It picks two
     * kinds of candidate: the issuer-change-related evaluation with the latest createTime, and the
     * other evaluations (flag null or not TRUE) with the latest finish date. Sorting by
     * issuerChangeRelated DESC NULLS LAST puts an issuer-change candidate first, so it wins
     * whenever one exists. The method returns null for a null or transient asset and when nothing
     * matches.
     */
    private Evaluation getLastEvaluation(CollateralAsset asset, Set<String> excludedTypes)
    {
        if(asset != null && asset.getId() != null)
        {
            String jpql =  "SELECT ev FROM Evaluation ev WHERE ev.collateralAsset = :asset " +
                    "AND ev.state = :state AND ev.evaluationType NOT IN :excludedTypes " +
                    "AND ((ev.issuerChangeRelated = TRUE AND ev.createTime = (SELECT MAX(e1.createTime) FROM Evaluation e1 WHERE e1.collateralAsset = :asset AND e1.state = :state AND e1.evaluationType NOT IN :excludedTypes AND e1.issuerChangeRelated = TRUE)) " +
                    "OR ((ev.issuerChangeRelated IS NULL OR ev.issuerChangeRelated <> TRUE) AND ev.evaluationFinishedDate = (SELECT MAX(e2.evaluationFinishedDate) FROM Evaluation e2 WHERE e2.collateralAsset = :asset AND e2.state = :state AND e2.evaluationType NOT IN :excludedTypes AND (e2.issuerChangeRelated IS NULL OR e2.issuerChangeRelated <> TRUE) ))) " +
                    "ORDER BY ev.issuerChangeRelated DESC NULLS LAST";

            TypedQuery<Evaluation> query = crudManager.getEntityManager().createQuery(jpql, Evaluation.class);
            query.setParameter("asset", asset);
            query.setParameter("state", RealEstateEvaluation.State.ACTIVE.toString());
            query.setParameter("excludedTypes", excludedTypes);
            Evaluation result = null;
            try
            {
                // Capping the query at one row makes getSingleResult return the first row even
                // when several evaluations tie on the maximum date. An empty result still throws
                // NoResultException, which the catch turns into a null result.
                result = query.setMaxResults(1).getSingleResult();
            }
            catch (NoResultException e)
            {
                // nevadi nic nedelame
            }
            return result;
        }
        return null;
    }

    /**
     * A null asset is ignored. Only H and W1 are excluded here, so evaluations of monitoring types
     * do count toward this date, unlike for the last evaluation.
     */
    public void calculateDateOfLastMonitoring(CollateralAsset asset)
    {
        if(asset == null)
        {
            return;
        }

        CollateralSubtypeSettings collateralSubtypeSettings = asset.getCollateralTypeSettings();
        // If the settings association is an uninitialized proxy, the settings are loaded through
        // CollateralAssetManager using the context held by MethodExecutionContextTreadLocal,
        // rather than by touching the proxy.
        if (!Hibernate.isInitialized(asset.getCollateralTypeSettings()))
        {
            collateralSubtypeSettings = collateralAssetManager.getCollateralSubtypeSettings(asset, MethodExecutionContextTreadLocal.get());
        }

        // When monitoring is not required (false or null), the stored date of last monitoring is
        // left unchanged rather than cleared.
        if (Boolean.TRUE.equals(collateralSubtypeSettings.getMonitoringRequired()))
        {
            Evaluation evaluation = getLastEvaluation(asset, new HashSet<>(Arrays.asList("H", "W1")));
            if (evaluation == null)
            {
                asset.setDateOfLastMonitoring(null);
            }
            else
            {
                asset.setDateOfLastMonitoring(evaluation.getEvaluationFinishedDate());
            }
        }
    }

    /**
     * Returns the reference names of evaluation types whose description contains, as a substring,
     * the reference name of any monitoring type. For example, if X is a monitoring type and an
     * evaluation type's description contains X, that evaluation type is included. Evaluation types
     * with an empty description are never included.
     */
    private Set<String> getMonitoringValuationTypes()
    {
        CodeBase monitoringType = codeListManager.getCodeBaseById("cscollateral/CBCOL_MonitoringType");
        Set<String> monitoringTypes = monitoringType.getCodeElements().stream().map(ModuleSpecificEntity::getReferenceName).collect(Collectors.toSet());
        CodeBase valuationType = codeListManager.getCodeBaseById("cscollateral/CBCOL_EvaluationType");
        Set<String> monitoringValuationTypes = valuationType.getCodeElements().stream()
                .filter(t -> StringUtils.isNotEmpty(t.getDescription()))
                .filter(t -> monitoringTypes.stream().anyMatch(m -> t.getDescription().contains(m)))
                .map(ModuleSpecificEntity::getReferenceName).collect(Collectors.toSet());
        return monitoringValuationTypes;
    }

}
