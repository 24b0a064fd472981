package cz.talberia.colmanejb.asset;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityCustodian;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.LuhnAlgorithm;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.BeanUtils;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

    @EJB                        
    private CSSequenceManager sequenceManager;
    
    @EJB
    private BusinessEntityManager businessEntityManager;
    
    @EJB
    private ModelingManager modelingManager;
    
    @EJB                                    
    private CSBatchManager batchManager;
    
    @EJB
    private ValuationManager valuationManager;
    
    @EJB
    private DescriptionManager descriptionManager;
    
    /**
     * Builds and saves an active evaluation of the collateral's asset, finished at systemDate.
     * Functional unit collaterals get a RealEstateEvaluation.
     */
    private Evaluation generateEvaluation(Collateral collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation type, Date systemDate,
            MethodExecutionContext executionContext) {

        Evaluation evaluation = new Evaluation();
        if ((Object) collateral instanceof CollateralFunctionalUnit) {
            evaluation = new RealEstateEvaluation();
        }

        CollateralAsset asset = collateral.getCollateralAsset();
        evaluation.setCollateralAsset(asset);
        evaluation.setEvaluationReason(Evaluation.EvaluationReasons.APPLICATION.getText());
        evaluation.setEvaluationType(type.toString());
        evaluation.setEvaluationFinishedDate(systemDate);
        evaluation.setEvaluationOrderedDate(null);
        evaluation.setEvaluationNote(null);
        evaluation.setState("Active");

        // Type H takes the haircut given on the asset and leaves base value and currency empty.
        if (type == CollateralSubtypeSettings.AllowedTypeOfManualValuation.H) {
            evaluation.setBaseValue(null);
            evaluation.setEvaluationCurrency(null);
            evaluation.setHaircutValue(asset.getGivenHaircut());
            evaluation.setAppraisalMethod("NA");
        }
        // Type N derives the base value from the asset and takes the asset's currency, with no
        // haircut. Any other type sets neither value.
        if (type == CollateralSubtypeSettings.AllowedTypeOfManualValuation.N) {
            calculateEvaluationBaseValue(asset, evaluation, collateral.getCurrentModeling());
            evaluation.setEvaluationCurrency(asset.getCurrency());
            evaluation.setHaircutValue(null);
        }

        valuationManager.modifyEvaluator(evaluation, false);

        // The saved instance returned by the crud manager is what callers get back.
        return (Evaluation) getCrudManager().save(evaluation, executionContext);
    }

    /**
     * Sets the evaluation's base value from the asset's items, or from the asset itself when it
     * has no items.
     */
    private void calculateEvaluationBaseValue(CollateralAsset asset, Evaluation evaluation, ModelingEntity modelingEntity) {

        final BigDecimal zeroValue = BigDecimal.ZERO;

        BigDecimal result = zeroValue;

        // The asset is reloaded by id so the item set reflects the persisted state.
        asset = find(CollateralAsset.class, asset.getId());

        // With items present, the asset's own base value is ignored. For example, items worth 100
        // and 50 give a base value of 150.
        if (asset.getAssetItems() != null && !asset.getAssetItems().isEmpty()) {

            CollateralAssetItem collateralAssetItem = null;
            for (final Iterator iter = asset.getAssetItems().iterator(); iter.hasNext();) {
                collateralAssetItem = (CollateralAssetItem) iter.next();
                result = NullSafeBigDecimalMethod.add(result, collateralAssetItem.getValue());
            }
        } else {
            // With a null or empty item set, the asset's base value is used as it is, and it may
            // be null.
            result = asset.getBaseValue();
        }

        evaluation.setBaseValue(result);
    }

    /**
     * Creates a modeled copy of an asset for the given modeling entity. The flags choose whether
     * asset items and insurances are carried over. Partner roles are always copied for the
     * supported asset types.
     */
    public CollateralAsset copyCollateralAssetForModeling(Boolean assetItemsNeeded, Boolean insurancesNeeded, ModelingEntity modelingEntity, CollateralAsset collateralAsset,
            MethodExecutionContext executionContext) throws Exception {

        // The clone skips every relation and partner property, so the copy shares no collections
        // or partner links with the source. Each of them is rebuilt below or left unset.
        CollateralAsset result = (CollateralAsset) BeanUtils.cloneBean(collateralAsset, new String[] { "realEstatePledgers", "assetItems", "insurances", "assetAllResults",
                "assetHistoryRecords", "collateralAssetChangeItem", "costs", "loanAssetAllResults", "notifications", "realizations", "thirdPartyPledges", "valuations",
                "actualValuation", "actualResult", "emitter", "remitter", "avals", "debtors", "endorsements", "otherAssetOwners", "owner", "subdebtors", "bankAccounts",
                "assetOwners", "accountOvner", "bank", "blockedFor", "blockedAt", "insured", "securityCustodian", "owner", "provider", "guaranteeIssuer", "issuers",
                "accountBlockages", "modelingAssetRelations", "allocationCluster", "documents", "valuationHistoryRecords", "migratedPropertyCertificates",
                "propertyCertificates", "reductions" });

        // The approval state comes from the current model, not from the source asset.
        result.setApprovalState(ApprovalStateUtil.calculateApprovalSateByCurrentModel(modelingEntity));
        // Clearing the id makes the save below insert a new row instead of overwriting the source
        // asset.
        result.setId(null);

        // The parent link ties the modeled copy to the asset it was made from.
        result.setParentCollateralAsset(collateralAsset);
        result.setState("modeled");

        // The new business asset id comes from CSCOLLATERAL_ASSET_SEQ and is passed through
        // LuhnAlgorithm.generate. It never reuses the source's assetId.
        result.setAssetId(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_ASSET_SEQ"))));

        // Each modeled copy gets its own allocation cluster. It is saved first so the copy
        // references a persisted row.
        AllocationCluster cluster = super.save(new AllocationCluster(), executionContext);
        result.setAllocationCluster(cluster);

        // A new copy starts with monitoring and valuation marked invalid.
        result.setValidMonitoring(false);
        result.setValidValuation(false);
        
        // The description is calculated before the first save, so it is stored with the new row.
        descriptionManager.calculateDescription(result);
        
        result.setDateOfLastEvaluation(null); // modeling asset nemá poslední datum ohodnocení

        // The first save assigns the copy an id, which the child rows saved below need for their
        // back-references.
        result = save(result, executionContext);

        // The source is reloaded by id so that its relations come from the persistence context,
        // not from the caller's instance.
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());

        // The reloaded source is resolved to its concrete subclass so that the instanceof checks
        // and type-specific getters below see the real type. The casts of collateralAsset rely on
        // source and copy having the same class, which the clone gives.
        collateralAsset = CollateralAssetBatchHelper.getImplementation(collateralAsset);

        // Insurances are not duplicated. The existing Insurance entities are looked up and
        // attached to the copy.
        result.setInsurances(new HashSet<Insurance>());

        if (insurancesNeeded) {
            Insurance insuranceParam = null;
            for (final Iterator iter = collateralAsset.getInsurances().iterator(); iter.hasNext();) {

                insuranceParam = (Insurance) iter.next();

                Insurance insurance = find(Insurance.class, insuranceParam.getId());
                result.getInsurances().add(insurance);

                result = save(result, executionContext);
            }

        } else {
            // Without insurances the set is null, not empty.
            result.setInsurances(null);
        }
        result = save(result, executionContext);

        // Functional units skip item copying here; FunctionalUnitCopyExecutor gets the
        // assetItemsNeeded flag and handles their content.
        if (!(collateralAsset instanceof FunctionalUnit)) {
            if (assetItemsNeeded) {
                CollateralAssetItem collateralAssetItem = null;
                for (final Iterator iter = collateralAsset.getAssetItems().iterator(); iter.hasNext();) {

                    collateralAssetItem = (CollateralAssetItem) iter.next();

                    // Only security, movable and other items are copied. Items of any other kind
                    // are not carried over.
                    if (collateralAssetItem instanceof SecurityAssetItem) {
                        save(this.copySecurityAssetItem((SecurityAssetItem) collateralAssetItem, (SecurityAsset) result, executionContext), executionContext);
                    } else if (collateralAssetItem instanceof MovableAssetItem) {
                        save(this.copyMovableAssetItem((MovableAssetItem) collateralAssetItem, (MovableAsset) result), executionContext);
                    } else if ((Object) collateralAssetItem instanceof OtherAssetItem) {
                        save(this.copyOtherAssetItem((OtherAssetItem) (Object) collateralAssetItem, (OtherAsset) result), executionContext);
                    }
                }

            } else {
                // Without items, the copy's item set is emptied.
                result.getAssetItems().clear();
            }
        }
        result = save(result, executionContext);

        // Each partner role becomes a new row. The id, the back-reference and the role fields are
        // excluded from the property copy, and the back-reference is then pointed at the copy.
        if (result instanceof FunctionalUnit) {

            FunctionalUnitCopyExecutor copyExecutor = new FunctionalUnitCopyExecutor(getCrudManager(), businessEntityManager, executionContext, assetItemsNeeded);
            FunctionalUnit fuOriginal = (FunctionalUnit) batchManager.getImplementation(collateralAsset);
            copyExecutor.executeCopy(fuOriginal, (FunctionalUnit) result);

        } else if (result instanceof GuaranteeAsset) {
            GuaranteeIssuer issuerCopy = new GuaranteeIssuer();
            GuaranteeIssuer originalIssuer = ((GuaranteeAsset) collateralAsset).getGuaranteeIssuer();
            if (originalIssuer != null) {
                BeanUtils.copyProperties(issuerCopy, originalIssuer, new String[] { "id", "guaranteeAsset", "partnerRole", "prnSignatureSections" });
                issuerCopy.setGuaranteeAsset((GuaranteeAsset) result);
                save(issuerCopy, executionContext);
            }
        } else if (result instanceof SecurityAsset) {
            // securities
            SecurityAsset originSecurityAsset = (SecurityAsset) collateralAsset, copyAsset = (SecurityAsset) result;
            SecurityCustodian originCustodian = originSecurityAsset.getSecurityCustodian();
            Set<SecurityOwner> originOwners = originSecurityAsset.getOwner();

            if (originCustodian != null) {
                SecurityCustodian copyCustodian = new SecurityCustodian();
                BeanUtils.copyProperties(copyCustodian, originCustodian, new String[] { "securities", "id", "partnerRole", "prnSignatureSections" });
                copyCustodian.setSecurities(copyAsset);
                save(copyCustodian, executionContext);
            }
            for (SecurityOwner oldOwner : originOwners) {
                SecurityOwner ownerCopy = new SecurityOwner();
                BeanUtils.copyProperties(ownerCopy, oldOwner, new String[] { "securitiesToOwner", "id", "partnerRole", "prnSignatureSections" });
                ownerCopy.setSecuritiesToOwner(copyAsset);
                save(ownerCopy, executionContext);
            }

        } else if (result instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset copyAsset = (LifeInsuranceAsset) result;
            LifeInsuranceAsset originAsset = (LifeInsuranceAsset) collateralAsset;
            if (originAsset.getInsured() != null) {
                LifeInsInsuredPerson insuredCopy = new LifeInsInsuredPerson();
                BeanUtils.copyProperties(insuredCopy, originAsset.getInsured(), new String[] { "lifeInsurance", "id", "partnerRole", "prnSignatureSections" });
                insuredCopy.setLifeInsurance(copyAsset);
                save(insuredCopy, executionContext);
            }
            if (originAsset.getBlockedAt() != null) {
                LifeInsInsuranceCompany insuranceCompCopy = new LifeInsInsuranceCompany();
                BeanUtils.copyProperties(insuranceCompCopy, originAsset.getBlockedAt(), new String[] { "lifeInsurance", "id", "partnerRole", "prnSignatureSections" });
                insuranceCompCopy.setLifeInsurance(copyAsset);
                save(insuranceCompCopy, executionContext);
            }
            if (originAsset.getBlockedFor() != null) {
                LifeInsCollector collectorCopy = new LifeInsCollector();
                BeanUtils.copyProperties(collectorCopy, originAsset.getBlockedFor(), new String[] { "lifeInsurance", "id", "partnerRole", "prnSignatureSections" });
                collectorCopy.setLifeInsurance(copyAsset);
                save(collectorCopy, executionContext);
            }
        } else if (result instanceof DepositAsset) {
            DepositAsset copyAsset = (DepositAsset) result;
            DepositAsset originAsset = (DepositAsset) collateralAsset;
            if (originAsset.getAccountOvner() != null) {
                AccountOwner occOwner = new AccountOwner();
                BeanUtils.copyProperties(occOwner, originAsset.getAccountOvner(), new String[] { "deposit", "id", "partnerRole", "prnSignatureSections" });
                occOwner.setDeposit(copyAsset);
                save(occOwner, executionContext);
            }
            if (originAsset.getBank() != null) {
                DepositBank bankCopy = new DepositBank();
                BeanUtils.copyProperties(bankCopy, originAsset.getBank(), new String[] { "deposit", "id", "partnerRole", "prnSignatureSections" });
                bankCopy.setDeposit(copyAsset);
                save(bankCopy, executionContext);
            }
        } else if (result instanceof MovableAsset) {
            MovableAsset copyAsset = (MovableAsset) result;
            MovableAsset originAsset = (MovableAsset) collateralAsset;
            for (MovableOwner originOwner : originAsset.getAssetOwners()) {
                MovableOwner movCopy = new MovableOwner();
                BeanUtils.copyProperties(movCopy, originOwner, new String[] { "movableAsset", "id", "partnerRole", "prnSignatureSections" });
                movCopy.setMovableAsset(copyAsset);
                save(movCopy, executionContext);
            }
        } else if (result instanceof ReceivableAsset) {
            ReceivableAsset copyAsset = (ReceivableAsset) result;
            ReceivableAsset originAsset = (ReceivableAsset) collateralAsset;
            if (originAsset.getOwner() != null) {
                ReceivableOwner recOwner = new ReceivableOwner();
                BeanUtils.copyProperties(recOwner, originAsset.getOwner(), new String[] { "receivableAsset", "id", "partnerRole", "prnSignatureSections" });
                recOwner.setReceivableAsset(copyAsset);
                save(recOwner, executionContext);
            }
            for (RecievableSubdebtor originSubdebtor : originAsset.getSubdebtors()) {
                RecievableSubdebtor subCopy = new RecievableSubdebtor();
                BeanUtils.copyProperties(subCopy, originSubdebtor, new String[] { "receivableAsset", "id", "partnerRole", "prnSignatureSections" });
                subCopy.setReceivableAsset(copyAsset);
                save(subCopy, executionContext);
            }
        } else if (result instanceof OtherAsset) {
            OtherAsset copyAsset = (OtherAsset) result;
            OtherAsset originAsset = (OtherAsset) collateralAsset;
            for (OtherAssetOwner origOwn : originAsset.getOtherAssetOwners()) {
                OtherAssetOwner otherOwn = new OtherAssetOwner();
                BeanUtils.copyProperties(otherOwn, origOwn, new String[] { "otherAsset", "id", "partnerRole", "prnSignatureSections" });
                otherOwn.setOtherAsset(copyAsset);
                save(otherOwn, executionContext);
            }
        } else if (result instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset copyAsset = (BillOfExchangeAsset) result;
            BillOfExchangeAsset originAsset = (BillOfExchangeAsset) collateralAsset;
            if (originAsset.getEmitter() != null) {
                BoeEmitter copyEmitter = new BoeEmitter();
                BeanUtils.copyProperties(copyEmitter, originAsset.getEmitter(), new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyEmitter.setBillOfExchange(copyAsset);
                save(copyEmitter, executionContext);
            }
            for (BoeAval origAval : originAsset.getAvals()) {
                BoeAval copyAval = new BoeAval();
                BeanUtils.copyProperties(copyAval, origAval, new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyAval.setBillOfExchange(copyAsset);
                save(copyAval, executionContext);
            }
            if (originAsset.getRemitter() != null) {
                BoeRemitter copyRemitter = new BoeRemitter();
                BeanUtils.copyProperties(copyRemitter, originAsset.getRemitter(), new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyRemitter.setBillOfExchange(copyAsset);
                save(copyRemitter, executionContext);
            }
            for (BoeDebtor origDebtor : originAsset.getDebtors()) {
                BoeDebtor copyDebtor = new BoeDebtor();
                BeanUtils.copyProperties(copyDebtor, origDebtor, new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyDebtor.setBillOfExchange(copyAsset);
                save(copyDebtor, executionContext);
            }
            for (BoeEndorsement origEndorsment : originAsset.getEndorsements()) {
                BoeEndorsement copyEndorsment = new BoeEndorsement();
                BeanUtils.copyProperties(copyEndorsment, origEndorsment, new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyEndorsment.setBillOfExchange(copyAsset);
                save(copyEndorsment, executionContext);
            }
        } else if (result instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset copyAsset = (FinancialGuaranteeAsset) result;
            FinancialGuaranteeAsset originAsset = (FinancialGuaranteeAsset) collateralAsset;
            if (originAsset.getIssuers() != null) {
                FinancialGuaranteeIssuer financialGuaranteeIssuer = new FinancialGuaranteeIssuer();
                BeanUtils.copyProperties(financialGuaranteeIssuer, originAsset.getIssuers(), new String[] { "deposit", "id", "partnerRole", "prnSignatureSections" });
                financialGuaranteeIssuer.setFinancialGuarantee(copyAsset);
                save(financialGuaranteeIssuer, executionContext);
            }
        }

        // Non-functional-unit copies drop their collateral links and documents and start with an
        // empty history. Functional units keep what the copy executor set.
        if (!(result instanceof FunctionalUnit)) {
            result.setCollaterals(null);
            result.setCollateralAsset(null);

            result.getDocuments().clear();
            result.setAssetHistoryRecords(new HashSet<>());

            result = save(result, executionContext);
        }

        // The change item records the copy in the model with change type "new".
        AssetChangeItem newChangeItem = new AssetChangeItem();

        newChangeItem.setModel(modelingEntity);
        newChangeItem.setCollateralAsset(result);
        newChangeItem.setChangeType("new");

        newChangeItem = save(newChangeItem, executionContext);


        // Flushing writes the partner copies and the change item before the collateral set is
        // reset and the asset is refreshed.
        getEntityManager().flush();

        // An empty collateral set is set before the refresh, replacing the null set above.
        result.setCollaterals(new HashSet());
        refreshAssetWithSave(result, modelingEntity, executionContext);

        // Flush and clear detach every entity, so the returned result is detached and lazy
        // relations on it cannot be loaded afterwards.
        getEntityManager().flush();
        getEntityManager().clear();

        modelingManager.updateConnectedElement(modelingEntity, executionContext);
        return result;
    }
}
