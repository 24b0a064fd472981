package cz.talberia.colmanejb.asset;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.collateral.EligibilityManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.EntityUtil;
import cz.talberia.colmanejb.modeling.connect.util.LoanAssetConnectionHelper;
import cz.talberia.colmanejb.modeling.connect.util.LoanCollateralConnectionHelper;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.LuhnAlgorithm;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;

/**
 * Stateless bean for collateral assets: creates the covering collateral for a new asset, adds
 * default partner roles from the modeling owner, and runs the fetch-join queries that load lazy
 * parts.
 */
@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager{

    @EJB
    private ChangeItemManager changeItemManager;

    @EJB
    private CSSequenceManager sequenceManager;

    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private DefaultValueManager defaultValueManager;

    @EJB
    private LoanCollateralConnectionHelper connectionHelper;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private PartnerManager partnerManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private DescriptionManager descriptionManager;

    @Override
    public Collateral createCollateralByAsset(CollateralAsset asset, String collateralState) {
        //získat normální collateral entitu
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(asset.getCollateralDescriptorId());

        @SuppressWarnings("unchecked")
        BusinessEntityHolder<Long> entity = (BusinessEntityHolder<Long>) BeanUtils.instantiate(entityDescriptor.getJavaClass());
        Collateral collateral = (Collateral) entity;
        entity.setBusinessEntityDescriptorId(asset.getCollateralDescriptorId());
        collateral.setState(collateralState == null ? "modeled" : collateralState);
        collateral.setSyndicatedLoan(Boolean.FALSE);
        collateral.setCurrency(asset.getCurrency());
        collateral.setCollateralAsset(asset); //jednosměrná vazba
        collateral.setAllocationCluster(asset.getAllocationCluster());



        if (collateral.getId() == null) {
            collateral.setElgbIndependOnRepayLoan(true);
            // The collateral ID is the next CSCOLLATERAL_COLLATERAL_SEQ value passed through
            // LuhnAlgorithm.generate, as the asset ID is in save.
            collateral.setCollateralID(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_COLLATERAL_SEQ"))));
        }

        //doplnit ext. registraci z asetu
        collateralAssetBatchManager.fetchAsset(asset);
        collateral.setExtRegistrNeeded(asset.getCollateralTypeSettings().getExternalRegistryNeeded());

        //set default values
        defaultValueManager.setDefaultValues(collateral);

        //DOC nastavit podle datového typu
        CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_ELGBDocType",
                "SDOC", "cscollateral");
        boolean standardDocumentation = collateral.getElgbDocType().equals(codeElement.getReferenceName());
        if (standardDocumentation) {
            collateral.setElgbGDirect(true);
            collateral.setElgbGIrrevocable(true);
            collateral.setElgbGNoBailout(true);
        }
        // For deposits all three flags are always set. They are true only with standard
        // documentation and the inCS case, which is bank code "0800" with no IBAN.
        if (asset instanceof DepositAsset) {
            String bankCode = collateral.getCollateralAsset().getBankCode();
            String iban = ((DepositAsset) asset).getIban();
            boolean inCS = "0800".equals(bankCode) && iban == null;
            if (standardDocumentation && inCS) {
                collateral.setElgbDPAuthPay(true);
                collateral.setElgbOpenPledge(true);
                collateral.setElgbDPUncondIrrev(true);
            } else {
                collateral.setElgbDPAuthPay(false);
                collateral.setElgbOpenPledge(false);
                collateral.setElgbDPUncondIrrev(false);
            }
        }

        //create Partner role
        createPartnerRolesToCollateralProvider(asset, Arrays.asList(collateral), MethodExecutionContextTreadLocal.get());
        asset.getCollaterals().add(collateral);

        //spustíme pravidlo na výpočet
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        // fireRule may return another instance, so the result replaces the local reference. The
        // guarantor flags are set after the rule, so the rule's values for them do not carry into
        // the calculation below.
        collateral = (Collateral) ruleExecutor.fireRule("documentationTypeForMovables", collateral, ruleFiringContext);
        collateral.setElgbGEligibleGuarantorBeforeModification(false);
        collateral.setElgbGEligibleGuarantor(true);
        ((EligibilityManager) EJBHelper.getInstance().getEjb(EligibilityManager.class)).calculateElgbGEligibleGuarantor(collateral, false);
        return collateral;
    }

    /**
     * Queries only for a persisted asset whose settings are null or an uninitialized proxy;
     * otherwise the same instance is returned. Callers must use the returned asset, which may be a
     * different instance.
     */
    public CollateralAsset fetchCollateralSubtypeSettings(CollateralAsset asset){
        CollateralAsset resultAsset=asset;
        if(asset.getId()!=null&&(asset.getCollateralTypeSettings()==null||!Hibernate.isInitialized(asset.getCollateralTypeSettings()))){
            resultAsset = runJPQLQueryWithSingleResult( "select a from CollateralAsset a left join fetch a.collateralTypeSettings sts where a.id = ?", CollateralAsset.class, asset.getId());
        }
        return resultAsset;
    }

    @Override
    public CollateralAsset fetchChildAssets(CollateralAsset asset){
        CollateralAsset resultAsset=asset;
        if(asset.getId()!=null){
            resultAsset = runJPQLQueryWithSingleResult( "select a from CollateralAsset a left join fetch a.collateralAsset sts where a.id = ?", CollateralAsset.class, asset.getId());
        }
        return resultAsset;
    }


    @Override
    public CollateralAsset save(CollateralAsset entity, final ModelingEntity modelingEntity, final MethodExecutionContext executionContext) {

        AssetChangeItem assetChangeItem = entity.getNewlyCreatedAssetChangeItem();
        CollateralChangeItem collateralChangeItem = entity.getNewlyCreatedCollateralChangeItem();
        final BasicLoan selectedLoan = entity.getSelectedLoan();

        boolean newAssetCreation = false;
        if (entity.getId() == null) {
            newAssetCreation = true;
            entity.setAssetId(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_ASSET_SEQ"))));

            Collateral newCollateral = createCollateralByAsset(entity, LoanAssetConnectionHelper.getCollateralStateByModeling(modelingEntity));

            // pokud není nastavený allocation cluster, tak ho nastavíme
            if (entity.getAllocationCluster() == null) {
                // The asset is saved with the new cluster first. The collateral copied the asset's
                // cluster while it was still null, so it takes the new cluster only if nothing
                // else set one.
                AllocationCluster cluster = save(new AllocationCluster(), executionContext);
                entity.setAllocationCluster(cluster);
                save(entity, executionContext);

                // pouze v případě, že není vyplněný allocation cluster collateralu, tak setnuty allocation cluster al je asset cluster
                if (newCollateral.getAllocationCluster() == null) {
                    newCollateral.setAllocationCluster(cluster);
                    save(newCollateral, executionContext);
                }
            }

            // descriptions
           descriptionManager.calculateDescription(entity);
            save(entity, executionContext);

            // descriptions
            descriptionManager.calculateDescriptionWithoutAssetCalc(newCollateral);
            save(newCollateral, executionContext);

            // asset change item : nova vazba mezi assetem a jeho krycim zajistenim
            assetChangeItem.setCollateralAsset(entity);
            collateralChangeItem.setCollateral(newCollateral);
            changeItemManager.save(assetChangeItem, executionContext);
            changeItemManager.save(collateralChangeItem, executionContext);
            getCrudManager().getEntityManager().flush(); // pozor na idcka

            // vytvoření a uložení collateral - loan link
            connectionHelper.createConnectionWithoutRefresh(selectedLoan, newCollateral, modelingEntity, executionContext);
            getCrudManager().getEntityManager().flush();
            // A modeling state of "CREATED" maps to approval state "new"; any other state is
            // copied as is. The asset then takes the collateral's approval state.
            newCollateral.setApprovalState("CREATED".equals(modelingEntity.getState()) ? "new" : modelingEntity.getState());

            save(newCollateral, executionContext);

            entity.setApprovalState(newCollateral.getApprovalState());
        }

        // nastavíme workflow defaults
        if (newAssetCreation) {
            // Runs only for new assets, after the asset and collateral have already been saved
            // once.
            assetDefaultValues(entity, modelingEntity,executionContext);
        }

        if (entity != null && entity.getActualValuation() != null) {
            Evaluation actualValuation = entity.getActualValuation();
            // An uninitialized valuation proxy is replaced by a loaded valuation. The
            // back-reference to this asset is set before the final save; a null load leaves the
            // current valuation untouched.
            if (!Hibernate.isInitialized(actualValuation)) {
                actualValuation = getFUActualValuation(entity.getId());
            }
            if (actualValuation != null) {
                actualValuation.setCollateralAsset(entity);
                entity.setActualValuation(actualValuation);
            }
        }




        // Returns the result of save, which may not be the instance passed in.
        return save(entity, executionContext);
    }

    @Override
    public void assetDefaultValues(CollateralAsset asset, final ModelingEntity modelingEntity, final MethodExecutionContext executionContext) {
        Partner modelOwner= null;
        if (modelingEntity != null && modelingEntity.getId() != null) {
            if (Hibernate.isInitialized(modelingEntity.getPartner())) {
                modelOwner = modelingEntity.getPartner();
            } else {
                modelOwner = find(ModelingEntity.class, modelingEntity.getId()).getPartner();
            }
        }
        if (asset instanceof BillOfExchangeAsset && modelOwner != null) {
            BoeEmitter emitter = new BoeEmitter();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(emitter);
            emitter.setPartnerRoleType("BOEEM");
            emitter.setPartnerDescription(modelOwner.getDescription());
            emitter.setPartner(modelOwner);
            emitter.setBillOfExchange((BillOfExchangeAsset)asset);
            ((BillOfExchangeAsset) asset).setEmitter(emitter);

            //set remitter
            Partner defaultRemitterPartner = null;
            // The system property must exist. An empty value means no remitter is set.
            String sysBlockedForCLUID = systemPropertyManager.getSystemProperty("cscollateral/BillOfExchangeAsset/DefaultRemmiterCLUID").getValue();
            if (StringUtils.isNotEmpty(sysBlockedForCLUID)) {
                defaultRemitterPartner = partnerManager.getPartner(sysBlockedForCLUID, executionContext, true);
            }

            if (defaultRemitterPartner != null) {
                BoeRemitter remitter = new BoeRemitter();
                cz.talberia.colmanejb.util.EntityUtil.setBaseFields(remitter);
                remitter.setPartnerRoleType("BOERE");
                remitter.setPartnerDescription(defaultRemitterPartner.getDescription());
                remitter.setPartner(defaultRemitterPartner);
                remitter.setBillOfExchange((BillOfExchangeAsset) asset);
                ((BillOfExchangeAsset) asset).setRemitter(remitter);
            }
            //We need to set debtor for internal BoE -> Emitter and debtor are the same
            if (BooleanUtils.isFalse(((BillOfExchangeAsset) asset).getIsForeign())) {
                BoeDebtor debtor = new BoeDebtor();
                cz.talberia.colmanejb.util.EntityUtil.setBaseFields(debtor);
                debtor.setPartnerRoleType("BOEDE");
                debtor.setPartnerDescription(modelOwner.getDescription());
                debtor.setPartner(modelOwner);
                debtor.setBillOfExchange((BillOfExchangeAsset)asset);
                ((BillOfExchangeAsset) asset).getDebtors().add(debtor);
            }

            save(asset, executionContext);
        }
        if (asset instanceof ReceivableAsset && modelOwner!=null ) {
            ReceivableOwner owner = new ReceivableOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("RECOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setReceivableAsset((ReceivableAsset)asset);
            ((ReceivableAsset) asset).setOwner(owner);
            save(asset, executionContext);
        }
        if (asset instanceof MovableAsset&& modelOwner!=null) {
            MovableOwner owner = new MovableOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("MOVOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setMovableAsset((MovableAsset)asset);
            ((MovableAsset)asset).getAssetOwners().add(owner);
            save(asset, executionContext);
        }
        if (asset instanceof SecurityAsset && modelOwner!=null) {
            SecurityOwner owner = new SecurityOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("SECOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            // The default security owner holds the whole share as sole ownership.
            owner.setOwnerShare("1/1");
            owner.setOwnershipType("SOL");
            owner.setSecuritiesToOwner((SecurityAsset)asset);
            ((SecurityAsset)asset).getOwner().add(owner);
            save(asset, executionContext);
        }
        if (asset instanceof DepositAsset&& modelOwner!=null) {
            AccountOwner owner = new AccountOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("DEPOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setDeposit((DepositAsset)asset);
            ((DepositAsset)asset).setAccountOvner(owner);
            save(asset, executionContext);
        }
        if(asset instanceof OtherAsset&&modelOwner!=null){
            OtherAssetOwner owner = new OtherAssetOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("OTHOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setOtherAsset((OtherAsset)asset);
            ((OtherAsset)asset).getOtherAssetOwners().add(owner);
            save(asset, executionContext);

        }
        LifeInsuranceAsset lifeInsuranceAsset=asset instanceof LifeInsuranceAsset?(LifeInsuranceAsset)asset:null;
        setLifeInsuranceAsset(lifeInsuranceAsset,modelOwner,executionContext);

        // The blocked-for entity gets its back-reference only when it has none, and its
        // description is recalculated before it is saved.
        if(lifeInsuranceAsset!=null&&lifeInsuranceAsset.getBlockedFor()!=null&&lifeInsuranceAsset.getBlockedFor().getLifeInsurance()==null){
            lifeInsuranceAsset.getBlockedFor().setLifeInsurance(lifeInsuranceAsset);
            descriptionManager.calculateDescription(lifeInsuranceAsset.getBlockedFor());
            super.save(lifeInsuranceAsset.getBlockedFor(), executionContext);
        }
    }

    /**
     * Links the asset to an existing loan through a new plain Collateral in state "modeled". Its
     * fixed limit is derived from the asset's base value and the haircut parsed from its string
     * form, using the null-safe helpers.
     */
    public void linkLoan(CollateralAsset asset, Long loanId, MethodExecutionContext executionContext) {
        BasicLoan basicLoan = runJPQLQueryWithSingleResult("select l from BasicLoan l where l.id = ?", BasicLoan.class, loanId);
        LoanCollateralLink loanCollateralLink = new LoanCollateralLink();
        Collateral collateral = new Collateral();
        collateral.setCollateralEligibility(true);
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(asset.getAllocationCluster());
        collateral.setCurrency(asset.getCurrency());
        collateral.setEffectivenessDate(new Date());
        collateral.setLimitFixedAmountBCCY(NullSafeBigDecimalMethod.multiple(asset.getBaseValueBCCY(), NullSafeBigDecimalMethod.parse(asset.getActualHaircut())));
        collateral.setState("modeled");
        loanCollateralLink.setState("modeled");

        loanCollateralLink.setAllocationCluster(asset.getAllocationCluster());
        loanCollateralLink.setCollateral(collateral);
        loanCollateralLink.setLoan(basicLoan);

        // The duplicate check runs before anything is saved, so a rejected link leaves no
        // collateral behind. The collateral is saved before the link that references it.
        if (CSCollateralRuleContainer.existsLoanCollateralLink(loanCollateralLink)) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null, "cscollateral/linkAlreadyExists");
        }

        super.save(collateral, executionContext);
        super.save(loanCollateralLink, executionContext);
    }

    public CollateralAsset getCollateralForNewValuation(Long collateralAssetId) {
        // distinct is needed because fetch-joining several collections repeats the asset once per
        // joined row.
        String jpql = "select distinct asset from %s asset left join fetch asset.valuations left join fetch asset.actualValuation left join fetch asset.collateralTypeSettings left join fetch asset.assetItems ";
        CollateralAsset asset = runJPQLQueryWithSingleResult(String.format(jpql, "CollateralAsset") + " where asset.id = ?" , CollateralAsset.class, collateralAssetId);

        return asset;
    }

    @Override
    public List<Evaluation> fetchValuations(Long assetId) {
        // The query names MovableAsset, so only ids of movable assets match.
        String jpql = "select asset.valuations from " +MovableAsset.class.getSimpleName() + " asset left join asset.valuations  where asset.id = ?";
        return runJPQLQuery(jpql , assetId);
    }

    /*
     * Get FunctionalUnit. Use LEFT JOIN FETCH for assetItems, impactedFUs and thirdPartyPledges.
     */
    @Override
    public FunctionalUnit findFunctionalUnitEager(Long id) {
        // distinct collapses the rows multiplied by the three collection fetch joins.
        return runJPQLQueryWithSingleResult("select distinct a from FunctionalUnit a " +
                                            "left join fetch a.assetItems i " +
                                            "left join fetch a.impactedFUs fus " +
                                            "left join fetch a.thirdPartyPledges t " +
                                            "where a.id = ?", FunctionalUnit.class, id);
    }

    public FunctionalUnit findFunctionalUnitByEvaluation(Evaluation evaluation) {
        // The evaluation is reloaded by id. The unit is looked up by its asset's id, so the result
        // is null when that asset is not a FunctionalUnit.
        evaluation = find(Evaluation.class, evaluation.getId());
        CollateralAsset collateralAsset = evaluation.getCollateralAsset();
        FunctionalUnit fu = find(FunctionalUnit.class, collateralAsset.getId());
        if (fu != null) {
            // These assignments only read the evaluation request and its supervision while the
            // unit is managed; the values stay unchanged.
            fu.setActualEvaluationRequest(fu.getActualEvaluationRequest());
            if (fu.getActualEvaluationRequest() != null) {
                fu.getActualEvaluationRequest().setSupervision(fu.getActualEvaluationRequest().getSupervision());
            }
        }
        return fu;
    }
}
