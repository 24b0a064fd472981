/*
 * Checks collateral modeling data in two flows. validateAllocationRun walks the loan, collateral
 * and asset nodes of a model's allocation graph and records missing required values. The
 * activation flow, createActivationSignalList, checks each collateral in state "modeled" or
 * "approved" against loans, providers, documents, asset items, ratings, valuations and rule-driven
 * mandatory fields. Field-level checks read the descriptor metadata of the business entity and
 * then read the concrete entity's fields by reflection. Every check writes errors or warnings into
 * a ValidationResult, which callers pass along and merge with concat. The ignoreWarrnings flag
 * decides whether warnings also stop a collateral from being listed as valid.
 */
package cz.talberia.colmanejb.modeling;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.VisibleEntityIdOwner;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.ReflectionUtil;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.DynamicBaseEntity;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.graphstream.graph.Node;

/**
 * The only fields are constants and injected beans, so each public method builds and returns its
 * own ValidationResult.
 */
@Stateless
public class ModelValidationBean extends AbstractManager implements ModelValidation {

    /**
     * Names of the rules fired by getObligatoryFieldsFromRule, picked by entity kind. Each rule is
     * read as a comma-separated list of field names, or null for none.
     */
    private static final String COLLATERAL_FIELDS_OBLIGATORY = "collateralFieldsObligatoryRule";
    private static final String ASSET_FIELDS_OBLIGATORY = "assetFieldsObligatoryRule";
    private static final String ITEM_FIELDS_OBLIGATORY = "itemFieldsObligatoryRule";

    /**
     * Supplies the allocation graph of a model and the loans connected to a collateral within a
     * model.
     */
    @EJB
    private ModelingManager modelingManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;

    /**
     * Used only for the duplicity check on functional units during activation.
     */
    @EJB
    private FunctionalUnitManager functionalUnitManager;

    /**
     * Supplies the primary documents, or a ValidationResult, for a collateral being activated.
     */
    @EJB
    private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;

    /**
     * The container runs this on its own thread. The caller gets a Future wrapping the result of
     * validateAllocationRun for the same entity.
     */
    @Asynchronous
    public Future<ValidationResult> validateAllocationRunAsynch(ModelingEntity modelingEntity) {
        return new AsyncResult(validateAllocationRun(modelingEntity));
    }

    /**
     * Runs one loop per node kind: loans, collaterals, assets. Each missing value adds an error
     * keyed by the entity's descriptor, id and visible name. The error also carries the display
     * name of the descriptor item for that field, which addMandatoryError looks up by field name.
     */
    @Override
    public ValidationResult validateAllocationRun(ModelingEntity modelingEntity) {
        ValidationResult result = new ValidationResult();

        AllocationGraph allocationGraph = modelingManager.getModelingGraph(modelingEntity);
        // Pruned before the loops, so every node visited below is one that remains after
        // removeDeletedElements.
        allocationGraph.removeDeletedElements();

        for (Node node : allocationGraph.getEachNode(GraphElement.LOAN)) {
            // Each node keeps its domain entity in the "graphElementData" attribute. The cast
            // expects LOAN nodes to hold a BasicLoan, and a null currency or riskValue each add
            // one error.
            BasicLoan loan = (BasicLoan) node.getAttribute("graphElementData");
            BusinessEntityDescriptor businessEntity = businessEntityManager.getBusinessEntityById(loan.getBusinessEntityDescriptorId());
            // MANDATORY VALIDATION IN MODEL - TODO share at mandatory fields

            if (loan.getCurrency() == null) {
                addMandatoryError(result, businessEntity, "currency", loan.getId(), loan.getLoanName(), businessEntityManager);
            }

            if (loan.getRiskValue() == null) {
                addMandatoryError(result, businessEntity, "riskValue", loan.getId(), loan.getLoanName(), businessEntityManager);
            }
        }

        for (Node node : allocationGraph.getEachNode(GraphElement.COLLATERAL)) {
            Collateral collateral = (Collateral) node.getAttribute("graphElementData");
            BusinessEntityDescriptor businessEntity = businessEntityManager.getBusinessEntityById(collateral.getBusinessEntityDescriptorId());


            // A non-floating collateral must have a currency. A floating collateral must instead
            // have at least one provider, and that collection is read from the entity loaded by
            // find, not from the graph's copy.
            if (!collateral.isFloatingCollateral()) {

                if (StringUtils.isEmpty(collateral.getCurrency())) {
                    addMandatoryError(result, businessEntity, "currency", collateral.getId(), collateral.getCollateralID(), businessEntityManager);
                }
            } else {
                // there should be at least one provider
                if (find(Collateral.class, collateral.getId()).getCollateralProviders().isEmpty()) {
                    // The field name is null here, so this is an entity-level message rather than
                    // a field-level mandatory error.
                    result.addError(businessEntity, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/missingProvider");
                }
            }

        }

        for (Node node : allocationGraph.getEachNode(GraphElement.ASSET)) {
            CollateralAsset asset = (CollateralAsset) node.getAttribute("graphElementData");
            BusinessEntityDescriptor businessEntity = businessEntityManager.getBusinessEntityById(asset.getBusinessEntityDescriptorId());

            // A floating asset needs ceilingType and limitPercentage. Any other asset needs
            // baseValue. The givenHaircut and currency checks below apply to every asset.
            if (asset.isFloatingAsset()) {
                if (StringUtils.isEmpty(asset.getCeilingType())) {
                    addMandatoryError(result, businessEntity, "ceilingType", asset.getId(), asset.getAssetId(), businessEntityManager);
                }

                if (asset.getLimitPercentage() == null) {
                    addMandatoryError(result, businessEntity, "limitPercentage", asset.getId(), asset.getAssetId(), businessEntityManager);
                }

            } else if (asset.getBaseValue() == null) {
                addMandatoryError(result, businessEntity, "baseValue", asset.getId(), asset.getAssetId(), businessEntityManager);
            }

            if (asset.getGivenHaircut() == null) {
                addMandatoryError(result, businessEntity, "givenHaircut", asset.getId(), asset.getAssetId(), businessEntityManager);
            }

            if (StringUtils.isEmpty(asset.getCurrency())) {
                addMandatoryError(result, businessEntity, "currency", asset.getId(), asset.getAssetId(), businessEntityManager);
            }


            // if it's functional unit
            if (asset instanceof FunctionalUnit) {
                // Reloaded eagerly so the item, impacted unit and pledge collections can be
                // iterated. From here on, the local asset variable points to the reloaded entity.
                asset = collateralAssetManager.findFunctionalUnitEager(asset.getId());
                for (CollateralAssetItem collateralAssetItem : asset.getAssetItems()) {
                    // The cast expects every item of a functional unit to be a
                    // RealEstateAssetItem; any other item class throws ClassCastException.
                    RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) collateralAssetItem;
                    // Planned lots and items for non-existent buildings or units skip the
                    // realEstateID check. Every other real estate item must have one.
                    if (!(realEstateAssetItem instanceof PlannedLot)
                            && !(realEstateAssetItem instanceof NonExistentBuildingREAI)
                            && !(realEstateAssetItem instanceof NonExistentBuildingUnitREAI)) {
                        BusinessEntityDescriptor be = businessEntityManager.getBusinessEntityById(realEstateAssetItem.getBusinessEntityDescriptorId());
                        if (StringUtils.isEmpty(realEstateAssetItem.getRealEstateID())) {
                            addMandatoryError(result, be, "realEstateID", realEstateAssetItem.getId(), realEstateAssetItem.getRealEstateID(), businessEntityManager);
                        }
                    }
                }
                // Shared-item records and third-party pledges have no visible name of their own,
                // so their numeric id, turned into text, is shown as the visible id.
                for (FunctionalUnitSharedItemsImp fu : ((FunctionalUnit) asset).getImpactedFUs()) {
                    BusinessEntityDescriptor be = businessEntityManager.getBusinessEntityById(fu.getBusinessEntityDescriptorId());
                    if (fu.getLimitValue() == null) {
                        addMandatoryError(result, be, "limitValue", fu.getId(), fu.getId().toString(), businessEntityManager);
                    }
                    if (StringUtils.isEmpty(fu.getCurrency())) {
                        addMandatoryError(result, be, "currency", fu.getId(), fu.getId().toString(), businessEntityManager);
                    }
                    if (fu.getImpactFrom() == null) {
                        addMandatoryError(result, be, "impactFrom", fu.getId(), fu.getId().toString(), businessEntityManager);
                    }
                }
                for (ThirdPartyPledge thirdPartyPledge : asset.getThirdPartyPledges()) {
                    BusinessEntityDescriptor be = businessEntityManager.getBusinessEntityById(thirdPartyPledge.getBusinessEntityDescriptorId());
                    if (StringUtils.isEmpty(thirdPartyPledge.getCurrency())) {
                        addMandatoryError(result, be, "currency", thirdPartyPledge.getId(), thirdPartyPledge.getId().toString(), businessEntityManager);
                    }
                    if (thirdPartyPledge.getLimitFixedAmount() == null) {
                        addMandatoryError(result, be, "limitFixedAmount", thirdPartyPledge.getId(), thirdPartyPledge.getId().toString(), businessEntityManager);
                    }
                    if (thirdPartyPledge.getEffectivenessDate() == null) {
                        addMandatoryError(result, be, "effectivenessDate", thirdPartyPledge.getId(), thirdPartyPledge.getId().toString(), businessEntityManager);
                    }
                }
            }
        }

        // For a model built from selected partners, any problem makes result.isValid(true) false.
        // All collected entries are then dropped and replaced by one model-level error on the
        // modeling entity.
        if (modelingEntity.isItAModelBySelectedPartner() && ! result.isValid(true)){
            result = new ValidationResult();
            BusinessEntityDescriptor modelDescriptor = businessEntityManager.getBusinessEntityById(modelingEntity.getBusinessEntityDescriptorId());
            result.addError(modelDescriptor, modelingEntity.getId(), modelingEntity.getApplicationNumber(), null, "cscollateral/cannotRunAllocationOnSeletedPartnersModel");
        }

        return result;
    }

    /**
     * Required field names come from descriptor items marked mandatory or dbMandatory.
     * ReflectionUtil collects the matching fields of the concrete class, walking up to
     * DynamicBaseEntity. Each field gets the missing-value check, and then the rule-driven fields
     * for the entity's kind are added.
     */
    public ValidationResult validateMandatoryFields(BusinessEntityHolder<Long> businessEntityHolder) throws IllegalAccessException {
        ValidationResult result = new ValidationResult();

        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityHolder.getBusinessEntityDescriptorId());
        List<BusinessEntityDescriptorItem> items = Lists.newArrayList(businessEntityManager.getBusinessEntityItems(businessEntityHolder.getBusinessEntityDescriptorId()));
        List<String> mandatoryFieldNames = Lists.newArrayList();
        for (BusinessEntityDescriptorItem item : items) {
            // An item is skipped only when both flags are false. Either flag alone makes the field
            // required.
            if (!item.getMandatory() && !item.getDbMandatory()) {
                continue;
            }
            mandatoryFieldNames.add(item.getReferenceName());
        }

        // Swapped for its implementation before reflection, so getClass() below reports the class
        // whose fields are read.
        businessEntityHolder = CollateralAssetBatchHelper.getImplementation(businessEntityHolder);

        List<Field> allFields = ReflectionUtil.getAllFields(Lists.newArrayList(), businessEntityHolder.getClass(), DynamicBaseEntity.class, mandatoryFieldNames);

        for (Field field : allFields) {
            addFieldMandatoryError(result, field, businessEntityHolder, descriptor);
        }

        // Only the first matching branch runs. An entity of none of the three kinds gets no
        // rule-driven check.
        if (businessEntityHolder instanceof CollateralAsset) {
            result.concat(this.additionalMandatoryFields((CollateralAsset) businessEntityHolder));
        } else if (businessEntityHolder instanceof Collateral) {
            result.concat(this.additionalMandatoryFields((Collateral) businessEntityHolder));
        } else if (businessEntityHolder instanceof CollateralAssetItem) {
            result.concat(this.additionalMandatoryFields((CollateralAssetItem) businessEntityHolder));
        }

        return result;
    }

    /**
     * Reads one field by reflection and decides whether it is missing. A null value is always
     * missing. A non-null value is missing only if the field's declared type is exactly String and
     * the text is empty, or exactly Set and the set is empty. For example, an empty List field, or
     * a field declared as HashSet, passes.
     */
    private void addFieldMandatoryError(ValidationResult result, Field field, BusinessEntityHolder<Long> businessEntityHolder, BusinessEntityDescriptor descriptor) throws IllegalAccessException {
        // Needed so fields that Java access rules hide from this class can still be read.
        field.setAccessible(true);
        Object obj = field.get(businessEntityHolder);
        String visibleEntityId = "";
        Long businessEntityHolderId = businessEntityHolder.getId();
        // The display name is looked up by the Java field name, so the field name must equal the
        // descriptor item's reference name. Both display names are taken from the holder's own
        // descriptor, before the asset-item branch below replaces the descriptor.
        String displayNameUniv = businessEntityManager.getBusinessEntityItemEntity(descriptor.getId(), field.getName()).getDisplayNameUniv();
        String entityName = descriptor.getDisplayNameUniv();


        // Decides how the error is identified. An entity with its own visible id uses it. An asset
        // item with a parent asset takes the asset's visible id, id and descriptor, so the error
        // points at the asset. Anything else keeps an empty visible id.
        if (businessEntityHolder instanceof VisibleEntityIdOwner) {
            visibleEntityId = ((VisibleEntityIdOwner) businessEntityHolder).getVisibleEntityId();

        } else if (businessEntityHolder instanceof CollateralAssetItem
                && ((CollateralAssetItem) businessEntityHolder).getAsset() != null) {
            // The cast expects the parent asset to implement VisibleEntityIdOwner.
            visibleEntityId = ((VisibleEntityIdOwner) ((CollateralAssetItem) businessEntityHolder).getAsset()).getVisibleEntityId();
            businessEntityHolderId = ((CollateralAssetItem) businessEntityHolder).getAsset().getId();
            // Fetched through the EJBHelper lookup instead of the injected businessEntityManager.
            // The descriptor is resolved from the asset entity itself, not from a descriptor id.
            descriptor = EJBHelper.getInstance().getEjb(BusinessEntityManager.class).getBusinessEntity(((CollateralAssetItem) businessEntityHolder).getAsset());
        }

        if (obj != null) {
            if (String.class.equals(field.getType()) && StringUtils.isEmpty(obj.toString())) {
                addMandatoryError(result, descriptor, entityName, businessEntityHolderId, visibleEntityId, displayNameUniv);

            } else if (Set.class.equals(field.getType()) && ((Set) obj).isEmpty()) {
                addMandatoryError(result, descriptor, entityName, businessEntityHolderId, visibleEntityId, displayNameUniv);
            }
        } else {
            addMandatoryError(result, descriptor, entityName, businessEntityHolderId, visibleEntityId, displayNameUniv);
        }
    }

    /**
     * Applies the same per-field check as validateMandatoryFields, but to a name list supplied by
     * the caller. The descriptor comes from the holder's descriptor id.
     */
    private void addMandatoryError(ValidationResult result, BusinessEntityHolder<Long> businessEntityHolder, List<String> fieldNames) throws IllegalAccessException {
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityHolder.getBusinessEntityDescriptorId());
        List<Field> allFields = ReflectionUtil.getAllFields(Lists.newArrayList(), businessEntityHolder.getClass(), DynamicBaseEntity.class, fieldNames);

        for (Field field : allFields) {
            addFieldMandatoryError(result, field, businessEntityHolder, descriptor);
        }
    }

    /**
     * The rule for collaterals decides which fields are required. The entity is swapped for its
     * implementation first, so the rule and the reflection both see the concrete class.
     */
    @Override
    public ValidationResult additionalMandatoryFields(Collateral collateral) throws IllegalAccessException {
        ValidationResult result = new ValidationResult();
        collateral = CollateralAssetBatchHelper.getImplementation(collateral);
        addMandatoryError(result, collateral, getObligatoryFieldsFromRule(collateral));

        return result;
    }

    /**
     * Same flow as the collateral overload, but fires the asset rule.
     */
    @Override
    public ValidationResult additionalMandatoryFields(CollateralAsset asset) throws IllegalAccessException {
        ValidationResult result = new ValidationResult();
        asset = CollateralAssetBatchHelper.getImplementation(asset);
        addMandatoryError(result, asset, getObligatoryFieldsFromRule(asset));

        return result;
    }

    /**
     * Same flow, but fires the item rule. For an item with a parent asset, errors are reported
     * against that asset.
     */
    public ValidationResult additionalMandatoryFields(CollateralAssetItem assetItem) throws IllegalAccessException {
        ValidationResult result = new ValidationResult();
        assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);
        addMandatoryError(result, assetItem, getObligatoryFieldsFromRule(assetItem));

        return result;
    }

    /**
     * Picks the rule by instanceof, testing Collateral, then CollateralAsset, then
     * CollateralAssetItem. If none matches, ruleName stays null and is passed to fireRule anyway.
     */
    private List<String> getObligatoryFieldsFromRule(BusinessEntityHolder businessEntityHolder) {
        String ruleName = null;
        if (businessEntityHolder instanceof Collateral) {
            ruleName = COLLATERAL_FIELDS_OBLIGATORY;
        } else if (businessEntityHolder instanceof CollateralAsset) {
            ruleName = ASSET_FIELDS_OBLIGATORY;
        } else if (businessEntityHolder instanceof CollateralAssetItem) {
            ruleName = ITEM_FIELDS_OBLIGATORY;
        }
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        final String fieldsObligatory = (String) EJBHelper.getInstance().getEjb(RuleExecutor.class).fireRule(ruleName, businessEntityHolder, ruleFiringContext);
        if (fieldsObligatory == null) {
            return Lists.newArrayList();
        }

        // Split on commas with duplicates removed, so the order is lost. For example,
        // "currency,baseValue,currency" gives two names in no set order. Names are not trimmed, so
        // "a, b" yields " b", which matches no field named b.
        Set<String> fieldNames = new HashSet<>(Arrays.asList(fieldsObligatory.split(",")));
        return Lists.newArrayList(fieldNames);
    }

    /**
     * Each collateral is reloaded by id and unproxied, and the rest of the checks work on that
     * loaded copy. The connected loans come from the model through modelingManager.
     */
    @Override
    public ValidationResult createActivationSignalList(List<Collateral> collaterals, ModelingEntity modelingEntity, boolean ignoreWarrnings) {
        ValidationResult result = new ValidationResult();
        for (Collateral collateral : collaterals) {
            // Unproxying gives later instanceof and getClass checks the entity class rather than a
            // persistence proxy.
            collateral = EntityUtil.unproxy(find(Collateral.class, collateral.getId()));
            if (isValidForActivation(result, collateral)) {
                final List<BasicLoan> loans = modelingManager.getConnectedLoans(collateral, modelingEntity);
                createActivationSignalList(result, collateral, loans, ignoreWarrnings);
            }
        }

        return result;
    }

    @Override
    public ValidationResult createActivationSignalList(List<Collateral> collaterals, boolean ignoreWarrnings) {
        ValidationResult result = new ValidationResult();
        for (Collateral collateral : collaterals) {
            if (isValidForActivation(result, collateral)) {
                final List<BasicLoan> loans = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=?", BasicLoan.class, collateral);
                createActivationSignalList(result, collateral, loans, ignoreWarrnings);
            }
        }

        return result;
    }

    /**
     * Returns false for a null collateral, an unsaved one or one that find cannot load. A
     * collateral not in "modeled" or "approved" state is added straight to the valid list without
     * checks. Only a true result leads to the full activation checks.
     */
    private boolean isValidForActivation(ValidationResult result, Collateral collateral) {
        if (collateral == null
                || collateral.getId() == null){
            return false;
        }
        final Collateral foundCollateral = find(Collateral.class, collateral.getId());
        if (foundCollateral == null) {
            return false;
        }
        if (!validationNeeded(foundCollateral)) {
            result.addValidCollateral(foundCollateral);
            return false;
        }

        return true;
    }

    /**
     * Runs every activation check even after one fails, so all messages are collected in one pass.
     * Each failing check clears isValid. Warnings clear it only when ignoreWarrnings is false. The
     * collateral is listed as valid only if isValid is still true at the end.
     */
    public void createActivationSignalList(ValidationResult result, Collateral collateral, List<BasicLoan> connectedLoans, boolean ignoreWarrnings) {
        boolean isValid = true;
        // Providers and documents are read from this freshly loaded collateral. The asset is
        // loaded by the id of the collateral's asset reference.
        final Collateral currentCollateral = find(Collateral.class, collateral.getId());
        CollateralAsset collateralAsset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
        collateral.getCollateralAsset().getCollateralTypeSettings();
        // Swapped for its implementation so the instanceof and descriptor checks below see the
        // concrete asset type.
        collateralAsset = CollateralAssetBatchHelper.getImplementation(collateralAsset);
        BusinessEntityDescriptor collateralDescriptor = businessEntityManager.getBusinessEntityById(collateral.getBusinessEntityDescriptorId());
        BusinessEntityDescriptor assetDescriptor = businessEntityManager.getBusinessEntityById(collateralAsset.getBusinessEntityDescriptorId());
		
        // A collateral must have at least one connected loan, one provider and one document. Each
        // missing one adds its own error.
        if (connectedLoans.isEmpty()) {
            result.addError(collateralDescriptor, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/thereIsNoConnectedLoan");
            isValid = false;
        }

        if (currentCollateral.getCollateralProviders().isEmpty()) {
            result.addError(collateralDescriptor, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/thereIsNoConnectedProvider");
            isValid = false;
        }

        if (currentCollateral.getDocuments().isEmpty()) {
            result.addError(collateralDescriptor, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/thereIsNoDocument");
            isValid = false;
        } else {
            // If primary documents are found, they are stored on the collateral as temporary
            // primary documents. Otherwise a returned result with errors makes the collateral
            // invalid.
            Pair<Set<Document>, ValidationResult> primaryDocument = collateralActivationSettingsManager.getPrimaryDocumentsForCollateralActivation(currentCollateral, result);
            if (primaryDocument != null) {
                if (!CollectionUtils.isEmpty(primaryDocument.getFirst())) {
                    collateral.setTempPrimaryDocuments(primaryDocument.getFirst());
                } else if (primaryDocument.getSecond() != null) {
                    result = primaryDocument.getSecond();
                    if (!CollectionUtils.isEmpty(result.getErrors())) {
                        isValid = false;
                    }
                }
            }
        }

        // A floating asset may back only one collateral. For example, a count of 2 adds an error
        // and blocks activation.
        if (collateralAsset.isFloatingAsset()) {
            long collateralCount = collateralManager.getConnectedCollateralsCount(collateralAsset);
            if (collateralCount > 1) {
                result.addError(collateralDescriptor, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/thereAreToManyConnectionOfTheAsset");
                isValid = false;
            }
        }

        // Security, movable, other and functional-unit assets must have at least one item once the
        // items are fetched. Movable and other assets are exempt when their type settings give the
        // asset item type "no_item".
        if (collateralAsset instanceof SecurityAsset
                || collateralAsset instanceof MovableAsset
                || collateralAsset instanceof OtherAsset
                || collateralAsset instanceof FunctionalUnit) {

            collateralAssetBatchManager.fetchAssetItems(collateralAsset);
            if ((collateralAsset instanceof MovableAsset || collateralAsset instanceof OtherAsset)
                    && "no_item".equals(find(CollateralAsset.class, collateralAsset.getId()).getCollateralTypeSettings().getAssetItemType())) {
                //asset without items (NO_ITEM)
            } else {
                if (collateralAsset.getAssetItems().size() < 1) {
                    result.addError(assetDescriptor, collateralAsset.getId(), collateralAsset.getAssetId(), null, "cscollateral/noItemsConnectedToAsset");
                    isValid = false;
                }
            }
        }

        // Functional units found by the duplicity check are listed as comma-separated asset ids,
        // for example "FU1, FU2", in a single warning.
        if (collateralAsset instanceof FunctionalUnit) {
            final Set<FunctionalUnit> functionalUnits = functionalUnitManager.functionalUnitDuplicityCheckList((FunctionalUnit) collateralAsset);
            if (!CollectionUtils.isEmpty(functionalUnits)) {
                StringBuilder sb = new StringBuilder();
                for (FunctionalUnit functionalUnit : functionalUnits) {
                    // Adds a separator before every id except the first.
                    if (!"".equals(sb.toString())) {
                        sb.append(", ");
                    }
                    sb.append(functionalUnit.getAssetId());
                }
                result.addWarning(assetDescriptor, collateralAsset.getId(), collateralAsset.getAssetId(), null, "cscollateral/fuexist_parm", sb.toString());

                if (!ignoreWarrnings) {
                    isValid = false;
                }
            }
        }


        // Adds the rule-driven mandatory checks for the collateral, its asset and every item of
        // the asset. The asset is reloaded before its items are read. Checked reflection
        // exceptions are wrapped in BaseException.
        try {
            ValidationResult fieldValidationResult = additionalMandatoryFields(collateral);
            fieldValidationResult.concat(additionalMandatoryFields(collateralAsset));

            collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
            final Set<CollateralAssetItem> collateralAssetItems = collateralAsset.getAssetItems();
            for (CollateralAssetItem collateralAssetItem : collateralAssetItems) {
                fieldValidationResult.concat(this.additionalMandatoryFields(collateralAssetItem));
            }

            result.concat(fieldValidationResult);
            // && binds tighter than ||. Any field error always blocks activation, while field
            // warnings block it only when ignoreWarrnings is false.
            if (!fieldValidationResult.getErrors().isEmpty() || !ignoreWarrnings && !fieldValidationResult.getWarnings().isEmpty()) {
                isValid = false;
            }

        } catch (Exception e) {
            throw new BaseException(e);
        }
        // One virtual loan is enough for the single warning below, so the loop stops at the first
        // one.
        boolean hasVirtualLoan = false;
        for (BasicLoan connectedLoan : connectedLoans) {
            if (connectedLoan.isVirtual()) {
                hasVirtualLoan = true;
                break;
            }
        }

        if (hasVirtualLoan) {
            result.addWarning(collateralDescriptor, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/thereIsConnectedVirtualLoan");
            if (!ignoreWarrnings) {
                isValid = false;
            }
        }

        // The asset kind is chosen by descriptor id: bill of exchange, financial guarantee or
        // guarantee. A rating warning is needed when the relevant partner is missing, has no
        // client rating, or has rating "NK" or "NR". Any other asset kind leaves the flag false.
        boolean noRatingWarningNeeded = false;
        if (collateralAsset.getBusinessEntityDescriptorId().equals(BillOfExchangeAsset.getDescriptorId())) {
            BillOfExchangeAsset asset = find(BillOfExchangeAsset.class, collateralAsset.getId());
            final Partner emitter = asset.getEmitter() == null ? null : asset.getEmitter().getPartner();
            noRatingWarningNeeded = 
                    emitter == null
                    || emitter.getFscsClientRating() == null
                    || emitter.getFscsClientRating().getClientRating() == null
                    || emitter.getFscsClientRating().getClientRating().equals("NK")
                    || emitter.getFscsClientRating().getClientRating().equals("NR");
            if (!noRatingWarningNeeded) {
                // The emitter was rated, so the debtors are checked. Each pass overwrites the
                // flag, and the loop stops at the first debtor that needs the warning, so the flag
                // ends true only if some debtor does.
                for (BoeDebtor boeDebtor : asset.getDebtors()) {
                    noRatingWarningNeeded = 
                            boeDebtor.getPartner() == null
                            || boeDebtor.getPartner().getFscsClientRating() == null
                            || boeDebtor.getPartner().getFscsClientRating().getClientRating() == null
                            || boeDebtor.getPartner().getFscsClientRating().getClientRating().equals("NK")
                            || boeDebtor.getPartner().getFscsClientRating().getClientRating().equals("NR");
                    if (noRatingWarningNeeded){
                        break;
                    }
                }
            }

	        // Errors from the aval and endorsement checks are appended directly to this result's
	        // error list.
	        final ValidationResult boeErrors = addBoeWithAvalErrors(assetDescriptor, asset);
	        if (!CollectionUtils.isEmpty(boeErrors.getErrors())) {
	        	Collection<ValidationEntry> errors = result.getErrors();
	        	errors.addAll(boeErrors.getErrors());
	        	
	        	result.setErrors(errors);
	            isValid = false;
	        }   
	        
        } else if (collateralAsset.getBusinessEntityDescriptorId().equals(FinancialGuaranteeAsset.getDescriptorId())) {
            FinancialGuaranteeAsset fga = find(FinancialGuaranteeAsset.class, collateralAsset.getId());
            noRatingWarningNeeded = 
                    fga.getIssuers() == null 
                    || fga.getIssuers().getPartner() == null
                    || fga.getIssuers().getPartner().getFscsClientRating() == null
                    || fga.getIssuers().getPartner().getFscsClientRating().getClientRating() == null
                    || fga.getIssuers().getPartner().getFscsClientRating().getClientRating().equals("NK")
                    || fga.getIssuers().getPartner().getFscsClientRating().getClientRating().equals("NR");
        } else if (collateralAsset.getBusinessEntityDescriptorId().equals(GuaranteeAsset.getDescriptorId())) {
            GuaranteeAsset guaranteeAsset = find(GuaranteeAsset.class, collateralAsset.getId());
            // A guarantee with no issuer leaves the flag false, so it gets no rating warning.
            if (guaranteeAsset.getGuaranteeIssuer() != null) {
                GuaranteeIssuer guaranteeIssuer = guaranteeAsset.getGuaranteeIssuer();
                noRatingWarningNeeded = 
                            guaranteeIssuer.getPartner() == null
                            || guaranteeIssuer.getPartner().getFscsClientRating() == null
                            || guaranteeIssuer.getPartner().getFscsClientRating().getClientRating() == null
                            || guaranteeIssuer.getPartner().getFscsClientRating().getClientRating().equals("NK")
                            || guaranteeIssuer.getPartner().getFscsClientRating().getClientRating().equals("NR");
            }
        }

        if (noRatingWarningNeeded) {
            result.addWarning(assetDescriptor, collateralAsset.getId(), collateralAsset.getAssetId(), null, "cscollateral/thereIsNoRating");
            if (!ignoreWarrnings) {
                isValid = false;
            }
        }
        
        // A valuation counts only if its state is "Active" and its type is not H. Type H
        // valuations are skipped whatever their state.
        boolean hasValidEvaluation = false;
        for (Evaluation evaluation : collateralAsset.getValuations()) {
            if (CollateralSubtypeSettings.AllowedTypeOfManualValuation.H == evaluation.getEvaluationTypeEnum()) {
                continue;
            }
            if ("Active".equals(evaluation.getState())) {
                hasValidEvaluation = true;
                break;
            }
        }

        if (!hasValidEvaluation) {
        	// Without a counting valuation, the revaluation handler decides the severity. Null, ""
        	// or "2" gives an error. "3", "4" or "5" gives a warning. Any other value adds
        	// nothing.
        	final String revHandler = collateralAsset.getCollateralTypeSettings().getRevaluationHandler();
        	if (revHandler == null || "".equals(revHandler) || "2".equals(revHandler)) {
                result.addError(assetDescriptor, collateralAsset.getId(), collateralAsset.getAssetId(), null, "cscollateral/thereIsNoValidValuation");
                isValid = false;
        	}
        	if ("3".equals(revHandler) || "4".equals(revHandler) || "5".equals(revHandler)) {
                result.addWarning(assetDescriptor, collateralAsset.getId(), collateralAsset.getAssetId(), null, "cscollateral/thereIsNoValidValuation");
                if (!ignoreWarrnings) {
                    isValid = false;
                }
        	}
        }

        if (isValid) {
            result.addValidCollateral(collateral);
        }
    }
    
	/**
	 * Runs only when the asset's collateral form is "BOE". It checks the remitter against a
	 * system-wide configured partner, checks the emitter against the main debtors, and checks
	 * avals and endorsements against the emitter, the remitter, the main debtors and each other.
	 * Errors are returned in a new result.
	 */
	private ValidationResult addBoeWithAvalErrors(final BusinessEntityDescriptor assetDescriptor,
			final BillOfExchangeAsset asset) {
		final ValidationResult result = new ValidationResult();
		
		final Boolean withAval = Arrays.asList(new String[] { "BOE" })
				.contains(asset.getCollateralTypeSettings().getCollateralForm());
		if (withAval) {

			final SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
			// The remitter's partner must carry the cluid read from the defaultCLUIDforCS
			// property. A mismatch adds EMSG462, and having no remitter skips the check.
			final  String csCluid = systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "defaultCLUIDforCS");					
			if (asset.getRemitter() != null
					&& !StringUtils.equals(csCluid, asset.getRemitter().getPartner().getCluid())) {
				result.addError(assetDescriptor, asset.getId(),
						asset.getAssetId(), null,
						"cscollateral/EMSG462");
			}

			// Collects the partner ids of every main debtor across all collaterals of this asset.
			// The set keeps a partner shared by several collaterals only once.
			Set<Long> mainDebtorIds = new HashSet<>();
			Boolean hasDifferentMainDebtor = false;
			for (Collateral coll : asset.getCollaterals()) {
				mainDebtorIds.addAll(collateralManager.getAllMainDebtors(coll)
										.stream().map(e -> e.getPartner().getId()).collect(Collectors.toList()));
			}

			// Each main debtor that differs from the emitter's partner sets
			// hasDifferentMainDebtor. For a domestic asset it also adds EMSG463. For example,
			// debtors {10, 20} with emitter 10 add one error, for 20.
			for (Long id : mainDebtorIds) {				
				
				if (asset.getEmitter() != null
						&& !Objects.equals(asset.getEmitter().getPartner().getId(), id)) {
					if (!asset.getIsForeign()) {
						result.addError(assetDescriptor, asset.getId(),
								asset.getAssetId(), null,
								"cscollateral/EMSG463");
					}
					hasDifferentMainDebtor = true;
				}
			}


			// An asset with no endorsements, no avals and no differing main debtor gets EMSG457.
			// Otherwise each aval and endorsement is checked below.
			if (asset.getEndorsements().isEmpty() && asset.getAvals().isEmpty() && ! hasDifferentMainDebtor) {
			    result.addError(assetDescriptor, asset.getId(), asset.getAssetId(), null, "cscollateral/EMSG457");
			} else {

				Set<Long> avalIds = new HashSet<>();
				// An absent emitter or remitter yields 0L here, so the equals comparisons below
				// run without a null check.
				final Long emitterPartnerId = asset.getEmitter() == null ? 0l : asset.getEmitter().getPartner().getId();
				final Long remitterPartnerId = asset.getRemitter() == null ? 0l : asset.getRemitter().getPartner().getId();
				// An aval whose partner is the emitter, the remitter or a main debtor adds
				// EMSG458. Aval partner ids are collected for the endorsement check.
				for (final BoeAval aval : asset.getAvals()) {
					if (aval.getPartner().getId().equals(emitterPartnerId)
							|| aval.getPartner().getId().equals(remitterPartnerId) 

							|| mainDebtorIds.stream().anyMatch(debtorId -> Objects.equals(aval.getPartner().getId(), debtorId)) 
							){
						result.addError(assetDescriptor, asset.getId(),
								asset.getAssetId(), null,
								"cscollateral/EMSG458");
					}
					
					if (aval.getPartner() != null) {
						avalIds.add(aval.getPartner().getId());
					}
				}

				// An endorsement whose partner is the emitter, the remitter or a main debtor adds
				// EMSG459. One whose partner also gives an aval adds EMSG460, so one endorsement
				// can add both errors.
				for (final BoeEndorsement endorsement : asset.getEndorsements()) {
					
					if (endorsement.getPartner().getId().equals(emitterPartnerId)
							|| endorsement.getPartner().getId().equals(remitterPartnerId)							
							|| mainDebtorIds.stream().anyMatch(debtorId -> Objects.equals(endorsement.getPartner().getId(), debtorId))							
							) {
						result.addError(assetDescriptor, asset.getId(),
								asset.getAssetId(), null,
								"cscollateral/EMSG459");
					}
					
					if (avalIds.contains(endorsement.getPartner().getId())) {
						result.addError(assetDescriptor, asset.getId(),
								asset.getAssetId(), null,
								"cscollateral/EMSG460");
					}
				}
			}
		}
		
		return result;
	}

    /**
     * Only collaterals in "modeled" or "approved" state go through the activation checks.
     */
    private boolean validationNeeded(Collateral collateral) {
        return Lists.newArrayList("modeled", "approved").contains(collateral.getState());
    }

    /**
     * Looks up the descriptor item for fieldName to get its display name, then adds the error
     * without an entity name.
     */
    private void addMandatoryError(ValidationResult result, BusinessEntityDescriptor descriptor, String fieldName, Long id, String visibleEntityId, BusinessEntityManager businessEntityManager) {
        BusinessEntityDescriptorItem businessEntityDescriptorItem = businessEntityManager.getBusinessEntityItemEntity(descriptor.getId(), fieldName);
        addMandatoryError(result, descriptor, id, visibleEntityId, businessEntityDescriptorItem.getDisplayNameUniv());
    }

    private void addMandatoryError(ValidationResult result, BusinessEntityDescriptor descriptor, Long id, String visibleEntityId, String displayNameUniv) {
        result.addError(descriptor, id, visibleEntityId, displayNameUniv);
    }

    /**
     * Variant used by the reflection checks. It also passes the entity's display name to the
     * error.
     */
    private void addMandatoryError(ValidationResult result, BusinessEntityDescriptor descriptor, String entityName, Long id, String visibleEntityId, String displayNameUniv) {
        result.addError(descriptor, entityName, id, visibleEntityId, displayNameUniv);
    }
}
