package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MeanOfTransport;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.Stateless;
import org.hibernate.Hibernate;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {


    private SecurityAssetItem copySecurityAssetItem(SecurityAssetItem collateralAssetItem, SecurityAsset copiedCollateralAsset, MethodExecutionContext executionContext) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        SecurityAssetItem securityAssetItem = new SecurityAssetItem();
        // The excluded properties stay unset, so the copy gets its own identity and no history or
        // evaluation request of the source. The asset is set below to the copied parent.
        BeanUtils.copyProperties(securityAssetItem, collateralAssetItem, new String[]{"id", "asset", "assetItemHistoryRecords", "evaluationRequest", "itemEmitter"});
        if (collateralAssetItem.getItemEmitter() != null) {
            SecurityEmitter copyEmitter = new SecurityEmitter();
            // The emitter is copied as a new entity, without id, back-reference or partner role.
            // It is saved before being attached, so the item refers to the saved instance.
            BeanUtils.copyProperties(copyEmitter, collateralAssetItem.getItemEmitter(), new String[]{"securityItem", "id", "partnerRole", "prnSignatureSections"});
            securityAssetItem.setItemEmitter(save(copyEmitter, executionContext));
        }
        securityAssetItem.setAsset(copiedCollateralAsset);
        return securityAssetItem;
    }

    private MovableAssetItem copyMovableAssetItem(MovableAssetItem collateralAssetItem, MovableAsset copiedCollateralAsset) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        MovableAssetItem movableAssetItem= null;
        Object o;
        // The concrete subtype is kept, so MeanOfTransport-specific properties are copied too.
        if (collateralAssetItem instanceof MeanOfTransport) {
            o = new MeanOfTransport();

        } else {
            o = new MovableAssetItem();
        }
        BeanUtils.copyProperties(o, collateralAssetItem, new String[]{"id", "asset", "assetItemHistoryRecords", "evaluationRequest"});
        ((MovableAssetItem)o).setAsset(copiedCollateralAsset);
        return (MovableAssetItem) o;
    }

    private OtherAssetItem copyOtherAssetItem(OtherAssetItem collateralAssetItem, OtherAsset copiedCollateralAsset) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        OtherAssetItem otherAssetItem = new OtherAssetItem();
        BeanUtils.copyProperties(otherAssetItem, collateralAssetItem, new String[]{"id", "asset", "assetItemHistoryRecords", "evaluationRequest"});
        otherAssetItem.setAsset(copiedCollateralAsset);
        return otherAssetItem;
    }

    @Override
    public CollateralAsset findByAssetId(String assetId) {
        // Looks up by the business assetId, not by the primary key.
        return this.runJPQLQueryWithSingleResult("select a from CollateralAsset a where a.assetId = ?", CollateralAsset.class, new Object[]{assetId});
    }

    @Override
    public boolean hasCollateralWithStates(CollateralAsset collateralAsset, String... statesParam) {
        Set<String> states = Sets.newHashSet(statesParam);
        // Reloaded by id, so the collaterals come from the persistence context rather than the
        // passed instance. An empty states array always gives false.
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        for (Collateral collateral: collateralAsset.getCollaterals()) {
            if (states.contains(collateral.getState())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCollateralWithStates(CollateralAsset collateralAsset, Collateral exceptionCollateral, String... statesParam) {
        Set<String> states = Sets.newHashSet(statesParam);
        Long exceptionId = null;
        if (exceptionCollateral != null) {
            exceptionId = exceptionCollateral.getId();
        }
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        for (Collateral collateral: collateralAsset.getCollaterals()) {
            // The excluded collateral is matched by id. Unsaved collaterals with a null id are
            // never skipped, and a null exceptionCollateral excludes nothing.
            if (collateral.getId() != null && collateral.getId().equals(exceptionId)) {
                continue;
            }
            if (states.contains(collateral.getState())) {
                return true;
            }
        }
        return false;
    }

    // typeNegation set means a valuation of any type other than the given one matches
    private boolean hasAssetValuationByStateAndType(CollateralAsset asset, String state, CollateralSubtypeSettings.AllowedTypeOfManualValuation type, Boolean typeNegation) {
        // Returns true at the first valuation that passes both filters. A null state or null type
        // disables that filter. When type is set, typeNegation must be non-null, because it is
        // unboxed in the loop condition.
        Iterator iterator = asset.getValuations().iterator();

        while(true) {
            Evaluation evaluation;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    evaluation = (Evaluation)iterator.next();
                } while(state != null && !state.equals(evaluation.getState()));
            } while(type != null && (!typeNegation ? !type.name().equals(evaluation.getEvaluationType()) : type.name().equals(evaluation.getEvaluationType())));

            return true;
        }
    }

    @Override
    public List<ThirdPartyPledge> findThirdPartyPledges(CollateralAsset collateralAsset) {
        return this.runJPQLQuery("SELECT thirdPartyPledge FROM CollateralAsset asset JOIN asset.thirdPartyPledges thirdPartyPledge LEFT JOIN FETCH thirdPartyPledge.thirdPartyPledger thirdPartyPledger WHERE asset = ?", ThirdPartyPledge.class, new Object[]{collateralAsset});
    }

    public Set<ThirdPartyPledge> findThirdPartyPledgesWithPartner(CollateralAsset collateralAsset) {
        List<ThirdPartyPledge> resultList = this.runJPQLQuery("SELECT thirdPartyPledge FROM CollateralAsset asset JOIN asset.thirdPartyPledges thirdPartyPledge LEFT JOIN FETCH thirdPartyPledge.thirdPartyPledger thirdPartyPledger LEFT JOIN FETCH thirdPartyPledger.partner WHERE asset = ?", ThirdPartyPledge.class, new Object[]{collateralAsset});
        // The fetch joins can repeat a pledge per joined row. The set keeps each pledge once. An
        // empty result gives an empty set, never null.
        Set<ThirdPartyPledge> result = new HashSet();
        if (!CollectionUtils.isEmpty(resultList)) {
            result.addAll(resultList);
        }

        return result;
    }

    public ValidationResult checkPartnerDuplication(PartnerRole partnerRole) {
        ValidationResult result = null;
        CollateralAsset asset = null;
        if (partnerRole instanceof GuaranteeIssuer) {
            asset = ((GuaranteeIssuer)partnerRole).getGuaranteeAsset();
        } else if (partnerRole instanceof MovableOwner) {
            asset = ((MovableOwner)partnerRole).getMovableAsset();
        } else if (partnerRole instanceof OtherAssetOwner) {
            asset = ((OtherAssetOwner)partnerRole).getOtherAsset();
        } else if (partnerRole instanceof RealEstatePledger) {
            asset = ((RealEstatePledger)partnerRole).getFunctionalUnit();
        } else if (partnerRole instanceof SecurityOwner) {
            asset = ((SecurityOwner)partnerRole).getSecuritiesToOwner();
        }

        // Hibernate.isInitialized(null) returns true, so the null checks must follow it. An
        // uninitialized asset or partner proxy skips the check rather than triggering a lazy load,
        // and the method returns null.
        if (Hibernate.isInitialized(asset) && asset != null && Hibernate.isInitialized(partnerRole.getPartner()) && partnerRole.getPartner() != null) {
            result = this.checkPartnerDuplication((CollateralAsset)asset, partnerRole.getPartner());
        }

        return result;
    }

    private ValidationResult checkPartnerDuplication(CollateralAsset parmAsset, Partner partner) {
        ValidationResult result = null;
        // An asset without an id is not stored yet, so there is nothing to compare against and
        // null is returned.
        if (parmAsset.getId() == null) {
            return result;
        } else {
            // Reloads the asset with its roles and their partners joined, so the comparison below
            // does not rely on lazy loading.
            CollateralAsset asset = this.fetchAssetPartners(parmAsset);
            Set<? extends PartnerRole> roles = null;
            if (asset instanceof MovableAsset) {
                roles = ((MovableAsset)asset).getAssetOwners();
            } else if (asset instanceof OtherAsset) {
                roles = ((OtherAsset)asset).getOtherAssetOwners();
            } else if (asset instanceof FunctionalUnit) {
                roles = ((FunctionalUnit)asset).getRealEstatePledgers();
            } else if (asset instanceof SecurityAsset) {
                roles = ((SecurityAsset)asset).getOwner();
            }

            if (CollectionUtils.isNotEmpty((Collection)roles)) {
                PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
                int count = 0;
                Iterator iterator = roles.iterator();

                while(iterator.hasNext()) {
                    PartnerRole partnerRole = (PartnerRole)iterator.next();
                    if (partnerComparator.equals(partnerRole.getPartner(), partner)) {
                        ++count;
                        // One matching role is allowed. The second match by cluid makes a
                        // duplicate.
                        if (count > 1) {
                            result = new ValidationResult("cscollateral/partnerDuplication");
                            break;
                        }
                    }
                }
            }

            return result;
        }
    }

    private void checkPartnerDuplication(MethodExecutionContext executionContext) {
        ValidationException result = null;
        // Each link of the chain may be null, and then nothing is checked.
        if (executionContext != null && executionContext.getTransitionExecutionContext() != null && executionContext.getTransitionExecutionContext().getAssociationModificationInfo() != null) {
            List<AssociationModificationInfo> infos = executionContext.getTransitionExecutionContext().getAssociationModificationInfo();
            Iterator infoIterator = infos.iterator();

            while(infoIterator.hasNext()) {
                AssociationModificationInfo associationModificationInfo = (AssociationModificationInfo)infoIterator.next();
                // Only newly added composite entities that are PartnerRoles take part. Each
                // association modification is checked as its own group.
                if (CollectionUtils.isNotEmpty(associationModificationInfo.getNewCompositeEntities())) {
                    Set<PartnerRole> roles = Sets.newHashSet();
                    Iterator entityIterator = associationModificationInfo.getNewCompositeEntities().iterator();

                    while(entityIterator.hasNext()) {
                        BusinessEntityHolder addedEntity = (BusinessEntityHolder)entityIterator.next();
                        if (addedEntity instanceof PartnerRole) {
                            roles.add((PartnerRole)addedEntity);
                        }
                    }

                    result = this.checkPartnerDuplication(roles);
                }
            }
        }

        if (result != null) {
            throw result;
        }

    }

    private ValidationException checkPartnerDuplication(Collection<? extends PartnerRole> roles) {
        ValidationException result = null;
        if (!CollectionUtils.isNotEmpty(roles)) {
            return result;
        } else {
            Set<String> cluids = Sets.newHashSet();
            Iterator iterator = roles.iterator();

            while(iterator.hasNext()) {
                PartnerRole partnerRole = (PartnerRole)iterator.next();
                // Roles without a partner are ignored. The first repeated cluid stops the loop and
                // is reported with that partner's description.
                if (partnerRole.getPartner() != null) {
                    if (cluids.contains(partnerRole.getPartner().getCluid())) {
                        result = new ValidationException(new ValidationResult("cscollateral/partnerSelectedMore", new Object[]{partnerRole.getPartner().getDescription()}));
                        break;
                    }

                    cluids.add(partnerRole.getPartner().getCluid());
                }
            }

            return result;
        }
    }

    private <E extends CollateralAsset> E fetchAssetPartners(E asset) {
        List<Join> joins = Lists.newArrayList();
        // Each asset subtype names its own role association. The ".partner" join loads the partner
        // of every role. Other subtypes get no joins.
        if (asset instanceof GuaranteeAsset) {
            joins.add(new Join("guaranteeIssuer"));
            joins.add(new Join("guaranteeIssuer.partner"));
        } else if (asset instanceof MovableAsset) {
            joins.add(new Join("assetOwners"));
            joins.add(new Join("assetOwners.partner"));
        } else if (asset instanceof OtherAsset) {
            joins.add(new Join("otherAssetOwners"));
            joins.add(new Join("otherAssetOwners.partner"));
        } else if (asset instanceof FunctionalUnit) {
            joins.add(new Join("realEstatePledgers"));
            joins.add(new Join("realEstatePledgers.partner"));
        } else if (asset instanceof SecurityAsset) {
            joins.add(new Join("owner"));
            joins.add(new Join("owner.partner"));
        }

        return this.fetchAssetPartners(asset, joins);
    }

    private <E extends CollateralAsset> E fetchAssetPartners(E asset, List<Join> joins) {
        // Filter on primary key "id", bound to the asset's id through the "assetId" parameter.
        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap();
        params.put("assetId", asset.getId());
        List<E> assets = this.getCrudManager().findByExpression(asset.getClass(), filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(assets)) {
            // If no row is found, the passed asset itself is returned, without the joins applied.
            return (E) assets.get(0);
        } else {
            return asset;
        }
    }

    public DepositBank getDepositAssetDepositBank(Long depositAssetId) {
        // Inner join: a deposit asset without a bank yields no row. The partner is fetched with
        // the bank.
        String jpql = " select depBank from DepositAsset depositAsset inner join depositAsset.bank depBank left join fetch depBank.partner where depositAsset.id = ? ";
        DepositBank depositBank = this.runJPQLQueryWithSingleResult(jpql, DepositBank.class, new Object[]{ depositAssetId });
        return depositBank;
    }

    private LifeInsInsuranceCompany getLifeInsAssetBlockedAt(Long lifeInsuranceAssetId) {
        // Inner join on blockedAt with its partner fetched. An asset without blockedAt yields no
        // row.
        String jpql = " select blockedAt from LifeInsuranceAsset lifeInsuranceAsset  inner join lifeInsuranceAsset.blockedAt blockedAt  left join fetch blockedAt.partner where lifeInsuranceAsset.id = ? ";
        LifeInsInsuranceCompany lifeInsInsuranceCompany = this.runJPQLQueryWithSingleResult(jpql, LifeInsInsuranceCompany.class, new Object[]{ lifeInsuranceAssetId });
        return lifeInsInsuranceCompany;
    }

    private FinancialGuaranteeIssuer getFinancialGuaranteeAssetIssuer(Long financialGuaranteeAssetId) {
        // Inner join over the issuers collection with partners fetched. The query expects a single
        // issuer row for the asset.
        String jpql = "select issuer from FinancialGuaranteeAsset finAsset inner join finAsset.issuers issuer left join fetch issuer.partner where finAsset.id = ?";
        FinancialGuaranteeIssuer financialGuaranteeIssuer = this.runJPQLQueryWithSingleResult(jpql, FinancialGuaranteeIssuer.class, new Object[]{ financialGuaranteeAssetId });
        return financialGuaranteeIssuer;
    }

    @Override
    public boolean hasCrossCollateral(CollateralAsset asset, Set<ModelingEntity> modelingEntities) {
        asset = this.find(CollateralAsset.class, asset.getId());
        // With more than one collateral, the collaterals that count are narrowed first. Two or
        // more counted means cross-collateral outright. None means false. Exactly one is decided
        // by the loan count in isCrossCollateral.
        if (asset.getCollaterals().size() > 1) {
            if (modelingEntities != null && modelingEntities.size() != 0) {
                Set<Collateral> countedCollaterals = Sets.newHashSet();
                Iterator collateralIterator = asset.getCollaterals().iterator();

                while(collateralIterator.hasNext()) {
                    Collateral collateral = (Collateral)collateralIterator.next();
                    // Collaterals that are terminated or marked for termination never count.
                    // getState() must be non-null here.
                    boolean isTerminated = collateral.getState().equals("terminated") || collateral.isMarkedForTermination();
                    if (!isTerminated) {
                        List<BasicLoan> loansOfCollateral = Lists.newArrayList();
                        Iterator linkIterator = collateral.getLoanCollateralLinks().iterator();

                        while(linkIterator.hasNext()) {
                            LoanCollateralLink loanCollateralLink = (LoanCollateralLink)linkIterator.next();
                            if (!loanCollateralLink.getLoan().isTerminated()) {
                                loansOfCollateral.add(loanCollateralLink.getLoan());
                            }
                        }

                        boolean isTheremodelledRelationshipThatMatters = false;
                        Iterator changeIterator = collateral.getRelationChangeItems().iterator();

                        while(changeIterator.hasNext()) {
                            RelationChangeItem relationChangeItem = (RelationChangeItem)changeIterator.next();
                            // Only changes belonging to the given models apply. A "created" link
                            // alone makes the collateral count. A "deleted" link takes its loan
                            // out of the live-loan list, removing one occurrence per change.
                            if (modelingEntities.contains(relationChangeItem.getModel())) {
                                if (relationChangeItem.getChangeType().equals("created")) {
                                    isTheremodelledRelationshipThatMatters = true;
                                    break;
                                }

                                if (relationChangeItem.getChangeType().equals("deleted")) {
                                    loansOfCollateral.remove(relationChangeItem.getBasicLoan());
                                }
                            }
                        }

                        // Example: a collateral with one live loan whose link is modelled as
                        // deleted, and no created change, ends with an empty list and is not
                        // counted.
                        if (isTheremodelledRelationshipThatMatters || !loansOfCollateral.isEmpty()) {
                            countedCollaterals.add(collateral);
                        }
                    }
                }

                if (countedCollaterals.size() > 1) {
                    return true;
                } else if (countedCollaterals.isEmpty()) {
                    return false;
                } else {
                    return this.isCrossCollateral(modelingEntities, (Collateral)countedCollaterals.iterator().next());
                }
            } else {
                Set<Collateral> legalCollaterals = Sets.newHashSet();
                Iterator collateralIterator = asset.getCollaterals().iterator();

                while(collateralIterator.hasNext()) {
                    Collateral collateral = (Collateral)collateralIterator.next();
                    // Without modelling, only activated or preactivated collaterals count.
                    if (Lists.newArrayList(new String[]{"activated", "preactivated"}).contains(collateral.getState())) {
                        legalCollaterals.add(collateral);
                    }
                }

                if (legalCollaterals.size() > 1) {
                    return true;
                } else if (legalCollaterals.isEmpty()) {
                    return false;
                } else {
                    // Null model set: modelled changes are ignored and only live loan links
                    // decide.
                    return this.isCrossCollateral((Set)null, (Collateral)legalCollaterals.iterator().next());
                }
            }
        } else if (asset.getCollaterals().isEmpty()) {
            return false;
        } else {
            // A single collateral is checked whatever its state.
            return this.isCrossCollateral(modelingEntities, (Collateral)asset.getCollaterals().iterator().next());
        }
    }

    // A collateral is cross-collateral when it secures more than one live loan,
    // taking modelled relation changes into account.
    private boolean isCrossCollateral(Set<ModelingEntity> modelingEntities, Collateral collateral) {
        // A set, so several links to the same loan count once. Example: two live links to loan A
        // and one to loan B give 2, which means cross-collateral.
        Set<BasicLoan> connectedLoans = new HashSet();
        Set<LoanCollateralLink> loanCollateralLinks = collateral.getLoanCollateralLinks();
        Iterator linkIterator = loanCollateralLinks.iterator();

        while(linkIterator.hasNext()) {
            LoanCollateralLink loanCollateralLink = (LoanCollateralLink)linkIterator.next();
            if (!loanCollateralLink.getLoan().isTerminated()) {
                connectedLoans.add(loanCollateralLink.getLoan());
            }
        }

        if (modelingEntities != null && modelingEntities.size() > 0) {
            Set<RelationChangeItem> relationChangeItems = collateral.getRelationChangeItems();
            Iterator changeIterator = relationChangeItems.iterator();

            while(changeIterator.hasNext()) {
                RelationChangeItem relationChangeItem = (RelationChangeItem)changeIterator.next();
                if (modelingEntities.contains(relationChangeItem.getModel())) {
                    // Any change type other than "created" is treated as a removal. With both
                    // kinds present for one loan, the outcome follows the iteration order of the
                    // change set.
                    if (relationChangeItem.getChangeType().equals("created")) {
                        connectedLoans.add(relationChangeItem.getBasicLoan());
                    } else {
                        connectedLoans.remove(relationChangeItem.getBasicLoan());
                    }
                }
            }
        }

        return connectedLoans.size() > 1;
    }
}
