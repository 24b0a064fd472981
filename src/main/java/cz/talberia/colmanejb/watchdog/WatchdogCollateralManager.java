/*
 * Moves a collateral from approved through preactivated to activated within one stateless bean
 * call. preactivateCollateral first picks a model with getBestModell, which validates each
 * approved model from getApprovedModels and prefers one whose connected loans include an active
 * loan. The approved step fires the refreshCollateral rule, marks collateral and asset legal,
 * rebuilds clusters, evaluations and asset data, deletes duplicate collateral providers and saves
 * the state preactivated. The activation step then runs only for preactivated collaterals that
 * pass the automatic-activation precondition, activating the current and related models.
 * Exceptions in these steps are logged and turned into a false return, while a failed
 * account-restraint creation is only logged.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.modeling.modify.ModelingRuleFunctions;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for Collaterals.
 * Extends {@link hu.appello.webdp.ejb.core.AbstractManager} that provides standard create/save/delete features.
 *
 */
@Stateless
@LocalBean
public class WatchdogCollateralManager extends AbstractManager{
	private static final Logger logger = LoggerFactory.getLogger(WatchdogCollateralManager.class);

    @EJB
    private ModelingManager modelingManager;
    @EJB
    private ModelValidation modelValidationManager;
    @EJB
    protected CollateralManager collateralManager;
	@EJB
	private RuleExecutor ruleExecutor;
	@EJB
    CollateralAssetManager collateralAssetManager;

    /**
     * Rule name passed to ruleExecutor.fireRule in the approved step; the object the rule returns
     * replaces the collateral used by all later steps.
     */
    private final static String REFRESH_COLLATERAL_RULE = "refreshCollateral";

    /**
     * Returns false only when no model fits or a state step throws. Returns true in every other
     * case, including a collateral in neither state and a failed activation precondition. An
     * approved collateral can pass through both steps in a single call.
     */
    public boolean preactivateCollateral(Collateral collateral, MethodExecutionContext executionContext) {

        ModelingEntity model = getBestModell(collateral);
        if (model == null) {
            logger.debug("Can't find proper approved model for " + collateral +" activation.");
            return false;
        }

        // The chosen model is set before restraints and rules run, so every later call receives
        // the collateral with this modeling.
        collateral.setCurrentModeling(model);

        // Restraints are created for a one-element list; any exception is logged at warn level and
        // activation continues.
        try {
            collateralManager.createAccountRestraintsFor(Lists.newArrayList(collateral), true,
                    executionContext);
        } catch (Exception e) {
            logger.warn("", e);
        }

		try {
            if ("approved".equals(collateral.getState())) {
                logger.debug("START " + collateral +" approved -> preactivated");
                RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
                collateral = (Collateral) ruleExecutor.fireRule(REFRESH_COLLATERAL_RULE, collateral, ruleFiringContext);

                // nastaveni APPROVAL_STATE legal
                collateral.setApprovalState("legal");
                save(collateral,executionContext);
				collateral.getCollateralAsset().setApprovalState("legal");
                save(collateral.getCollateralAsset(),executionContext);
                collateralManager.replaceAndDefineClusters(collateral,executionContext);

                // Re-reads the collateral by id after cluster replacement, and the chosen model is
                // set again on the returned instance so the evaluation below uses it.
                collateral = find(Collateral.class,collateral.getId());
				collateral.setCurrentModeling(model);
                collateralAssetManager.createEvaulationforCollateralActivation(collateral,executionContext);

				// asset collateral update
				collateral = collateralManager.save(collateral,model,executionContext);
				collateralAssetManager.refreshAssetWithSave(collateral,model,executionContext);

                // Flushes pending saves before the provider query below, so the query works on the
                // updated rows.
                getEntityManager().flush();

                //Overeni zda jsou CollateralProviders ruzne (klic je partner a sjmPartner) ve vnutrnim seznamu
                PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
                List<CollateralProvider> collateralProviderList = collateralManager.getCollateralProvidersByCollateral(collateral.getId());
                List<CollateralProvider> checkedCollateralProviderList = Lists.newArrayList();
                for (Iterator<CollateralProvider> itCollateralProvider = collateralProviderList.iterator(); itCollateralProvider.hasNext();) {
                    CollateralProvider collateralProvider = itCollateralProvider.next();

                    boolean found = false;
                    for (CollateralProvider checkedCollateralProvider : checkedCollateralProviderList) {
                        // A checked provider counts as a duplicate only when both the partner and
                        // the sjmPartner compare equal.
                        if (!partnerComparator.equals(collateralProvider.getPartner(),
                                                      checkedCollateralProvider.getPartner()) ||
                            !partnerComparator.equals(collateralProvider.getSjmPartner(),
                                                      checkedCollateralProvider.getSjmPartner())) {
                            continue;
                        }
                        found = true;
                        break;
                    }
                    if (found) {
                        // The provider is unlinked from the collateral before deletion, and the
                        // iterator's remove keeps the list being walked consistent.
                        collateralProvider.setCollateral(null);
                        itCollateralProvider.remove();
                        delete(collateralProvider,executionContext);
                    } else {
                        checkedCollateralProviderList.add(collateralProvider);
                    }
                }

                collateralManager.synchronizeCollaterals(collateral,executionContext);

                collateral.setState("preactivated");
                save(collateral,executionContext);

                getEntityManager().flush();

                logger.debug("DONE " + collateral +" approved -> preactivated");
            }

            // Reached also by collaterals that were neither approved nor preactivated; they end
            // here with true after only the model and restraint steps.
            if (!"preactivated".equals(collateral.getState())) {
                return true;
            }

            logger.debug("START " + collateral +" preactivated -> activated");
            // A failed precondition leaves the collateral preactivated and still returns true, so
            // a later call can retry activation.
            if (!ModelingRuleFunctions.preconditionOfAutomaticCollateralActivation(collateral)) {
                logger.debug("Activation precondition failed on: " + collateral);

                return true;
            }

            collateralManager.saveWithoutChangeAllocationCluster(collateral,executionContext);
            modelingManager.activateModel(collateral.getCurrentModeling(),executionContext);

            // Related modelings are looked up through the collateral seen as AttachableToModel and
            // are activated after the collateral's own model.
            modelingManager.activateModels(modelingManager.getRelatedModelings((AttachableToModel) collateral),executionContext);
            collateralAssetManager.createEvaulationforCollateralActivation(collateral, executionContext);

            collateral.setState("activated");
            save(collateral,executionContext);

            getEntityManager().flush();
			logger.debug("DONE " + collateral +" preactivated -> activated");

        } catch (Exception e) {
            // Any exception from either state step ends here, and the caller only sees false.
            logger.error(collateral +" activation failed!", e);
            return false;
        }

        return true;
    }

    /**
     * Pokud jsme nasli model ve kterem je collateral aktivovan, pak ten vratime jinak vratime prvni vyhovujici ve kterem lze collateral aktivovat.
     *
     * @param collateral
     * @return vhodny ModelingEntity
     */
    private ModelingEntity getBestModell(Collateral collateral) {
        // bestModel keeps the first model that passes preactivation validation. The first passing
        // model with an active connected loan replaces it and is returned at once. Example: M1
        // valid without an active loan, M2 invalid, M3 valid with an active loan gives M3. Without
        // M3 the result is M1, and with no valid model it is null.
        ModelingEntity bestModel = null;

        for (ModelingEntity modelingEntity : getApprovedModels(collateral)) {
            logger.debug("Check preactivation of collateral with id: " + collateral.getId() + " in modelling with id: "
                    + modelingEntity.getId());
            // Validation runs for a one-element collateral list; the boolean returned by
            // isValid(true) alone decides preactivation.
            boolean preactivationOK = modelValidationManager
                    .createActivationSignalList(
                            Lists.newArrayList(collateral),
                            modelingEntity, true)
                    .isValid(true);
            logger.debug("Preactivation of collateral with id: " + collateral.getId() + " in modelling with id: "
                    + modelingEntity.getId() + " result: " + (preactivationOK ? " ENABLED" : " DISABLED"));

            if (preactivationOK) {
                if (bestModel == null)
                    bestModel = modelingEntity;

                boolean activationOK = false;

                List<BasicLoan> connectedLoans = modelingManager.getConnectedLoans(collateral, modelingEntity);

                for (BasicLoan loan : connectedLoans) {
                    if (loan.isActive()) {
                        activationOK = true;
                        bestModel = modelingEntity;
                        break;
                    }
                }

                logger.debug("Activation of collateral with id: " + collateral.getId() + " in modelling with id: "
                        + modelingEntity.getId() + " result: " + (activationOK ? " ENABLED" : " DISABLED"));

                if (activationOK)
                    return bestModel;
            }
        }

        return bestModel;
    }

    /**
     * Selects distinct models in approved state that are linked to the collateral through
     * ModelingElementRelation. The query sets no order, so the first-valid choice in getBestModell
     * follows the order the database returns.
     */
    private List<ModelingEntity> getApprovedModels(Collateral collateral) {
        List<ModelingEntity> list = runJPQLQuery("select distinct rel.modelingEntity from ModelingElementRelation rel where rel.modelingEntity.state = ? and rel.collateral = ?",
                ModelingEntity.class,
                new Object[]{ModelingEntity.State.approved.name(), collateral}
                );
        // A null query result becomes an empty list so the caller's loop simply does nothing.
        if(list == null) return Collections.emptyList();
        return list;
    }
}
