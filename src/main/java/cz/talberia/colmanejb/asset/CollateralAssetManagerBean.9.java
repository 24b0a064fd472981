package cz.talberia.colmanejb.asset;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.integration.CSValidationException;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Query;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;

/**
 * Stateless bean that links partner roles (life insurance company, guarantee issuer, deposit bank)
 * to assets from code-list codes. It also answers whether an asset has active collaterals.
 */
@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;

    @EJB
    private ValuationManager valuationManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private PartnerManager partnerManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private DescriptionManager descriptionManager;

    /**
     * Finds partner by CLUID given in Code Element description. If the partner is not available locally, looks it up
     * in CRM and loads its data, throwing an error or a warning, which can be overridden.
     *
     * @param codeElement                Code element which description holds CLUID.
     * @param errorUniv                  Error unique identifier, thrown if the partner is not found.
     * @param warningUniv                Warning unique identifier, thrown if record exists in CRM and it's need to be replicated
     *                                   before using locally.
     * @param methodExecutionContext     Method execution context.
     *
     * @return Identified partner, or null.
     */
    public Partner getPartnerFromCodeElement(CodeElement codeElement,
                                             String errorUniv,
                                             String warningUniv,
                                             MethodExecutionContext methodExecutionContext) {

        Partner identifiedPartner = null;

        if (null != codeElement) {
            String codeElemDesc = codeElement.getDescription();
            if (null != codeElemDesc) {
                String cluidTag = "CLUID:";
                int cluidTagIndex = codeElemDesc.indexOf(cluidTag);
                if (cluidTagIndex != -1) {
                    String cluid;
                    int valueEndIndex = codeElemDesc.indexOf(";", cluidTagIndex);
                    if (valueEndIndex != -1) {
                        // The value runs from the end of the tag to the first ';' after it. For
                        // example, "CLUID:abc;X:1" gives "abc". Without a ';' the rest of the
                        // description is used.
                        cluid = codeElemDesc.substring(cluidTagIndex + cluidTag.length(), valueEndIndex);
                    } else {
                        // one entry
                        cluid = codeElemDesc.substring(cluidTagIndex + cluidTag.length());
                    }
                    // Trimmed so that spaces around the value do not break the list match or the
                    // partner lookups.
                    cluid = cluid.trim();

                    String ignoreCRMForCluids = systemPropertyManager.getSystemProperty("cscollateral", "Partner", "ignoreCRMForCluids").getValue();
                    // A null property gives an empty list, so every CLUID goes through the CRM
                    // path. Entries are not trimmed, so in "a, b" the second entry is " b" and
                    // never matches a trimmed CLUID.
                    String[] ignoreCRMForCluidSplit = ignoreCRMForCluids == null ? new String[]{} : ignoreCRMForCluids.split(",");
                    List<String> ignoreCRMForCluidList = Arrays.asList(ignoreCRMForCluidSplit);

                    // cluids listed to ignore CRM are taken from DB only; otherwise the partner data are loaded
                    if (ignoreCRMForCluidList.contains(cluid)) {
                        identifiedPartner = partnerManager.getPartner(cluid);
                    }

                    // Reached when the CLUID is not in the ignore list or no local partner was
                    // found for it.
                    if (null == identifiedPartner) {
                        Partner tempPartner = new Partner();
                        tempPartner.setCluid(cluid);

                        // CRM is searched only when no local partner has this CLUID. The first hit
                        // decides which concrete Partner subclass is created.
                        if (!partnerManager.partnerExistWithCluid(cluid)) {
                            /* Look for partner in CRM, if not found throw validation error. */
                            List<PartnerSearch> partnerSearches = partnerManager.searchCombinedClients(cluid, null);
                            if (partnerSearches.isEmpty()) {
                                ValidationException validationException = new ValidationException(errorUniv, false);
                                throw validationException;
                            }

                            tempPartner = (Partner) BeanUtils.instantiate(partnerSearches.get(0).getColmanTargetClass());
                            tempPartner.setCluid(cluid);
                        }

                        // Once the warning has been accepted in a transition, null is returned so
                        // the caller keeps the value stored in DB.
                        if (null != methodExecutionContext.getTransitionExecutionContext() &&
                                (methodExecutionContext.isWarningAccepted(warningUniv) || methodExecutionContext.isWarningAccepted("quickEditSave", 0L, warningUniv))) {
                            return null;
                        } else {
                            try {
                                // Client data load under a fresh context for the same user. The
                                // finally block puts the caller's context back on the thread even
                                // when loading throws.
                                MethodExecutionContext ctx = new CSMethodExecutionContext(methodExecutionContext.getUserId(), false);
                                MethodExecutionContextTreadLocal.set(ctx);
                                identifiedPartner = partnerManager.loadClientData(tempPartner, ctx);
                            } catch (CSValidationException e) {
                                // A CRM failure is turned into the overridable warning, so the
                                // user can accept it and save again.
                                throw ErrorHandlerUtil.convertToWarning(warningUniv, e);
                            } finally {
                                MethodExecutionContextTreadLocal.set(methodExecutionContext);
                            }
                        }
                    }
                }
            }
        }
        // Null also when the code element, its description or the CLUID tag is missing.
        return identifiedPartner;
    }

    /**
     * Creates or updates the LINCO link to the insurance company partner. A passed
     * previousBlockedAt is reused, so the existing row is updated instead of a second one being
     * created.
     */
    private void setBlockedAtForLifeInsuranceAsset(LifeInsuranceAsset lifeInsuranceAsset, MethodExecutionContext methodExecutionContext, String insuranceCompanyRefFromDB, LifeInsInsuranceCompany previousBlockedAt) {
        String insuranceCompanyRef = lifeInsuranceAsset.getInsuranceCompany();

        // Runs only for a non-null code that differs from the DB value, or when there is no DB
        // value and no link yet. An unchanged code does nothing.
        if (null != insuranceCompanyRef &&
                ((insuranceCompanyRefFromDB != null && !insuranceCompanyRef.equals(insuranceCompanyRefFromDB)) ||
                        insuranceCompanyRefFromDB == null && lifeInsuranceAsset.getBlockedAt() == null)
                ) {

            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_InsuranceCompany", insuranceCompanyRef);

            // After the warning is accepted, the code reverts to the DB value and no partner is
            // resolved.
            if (null != methodExecutionContext.getTransitionExecutionContext()) {
                if (methodExecutionContext.isWarningAccepted("cscollateral/lifeInsuranceCompanyPartnerWarning")) {
                    // Keep the insurance company stored in DB
                    lifeInsuranceAsset.setInsuranceCompany(insuranceCompanyRefFromDB);
                    return;
                }
            }

            Partner identifiedPartner = getPartnerFromCodeElement(codeElement, "cscollateral/lifeInsuranceCompanyPartnerNotFound", "cscollateral/lifeInsuranceCompanyPartnerWarning", methodExecutionContext);

            if (identifiedPartner != null) {

                getCrudManager().getEntityManager().flush();

                // A new link is created only if none was found; otherwise the found row is updated
                // in place.
                if (previousBlockedAt == null) {
                    previousBlockedAt = new LifeInsInsuranceCompany();
                }
                previousBlockedAt.setPartner(identifiedPartner);
                previousBlockedAt.setLifeInsurance(lifeInsuranceAsset);
                previousBlockedAt.setState("CREATED");
                previousBlockedAt.setPartnerDescription(identifiedPartner.getDescription());
                previousBlockedAt.setPartnerRoleType("LINCO");

                descriptionManager.calculateDescription(previousBlockedAt);
                this.save((AuditedEntity) previousBlockedAt, methodExecutionContext);

                // The asset is saved after the link, so it refers to the saved link.
                lifeInsuranceAsset.setBlockedAt(previousBlockedAt);

                this.save((AuditedEntity) lifeInsuranceAsset, methodExecutionContext);
            } else {
                // Keep the insurance company stored in DB
                lifeInsuranceAsset.setInsuranceCompany(insuranceCompanyRefFromDB);
            }
        }
    }

    /**
     * Same pattern as for the life insurance company, with the FIGIS role. Here the accepted
     * warning is checked before the code element is looked up.
     */
    private void setIssuerForFinancialGuaranteeAsset(FinancialGuaranteeAsset financialGuaranteeAsset, MethodExecutionContext methodExecutionContext, String bankCodeRefFromDB, FinancialGuaranteeIssuer previousIssuer) {
        String bankCodeRef = financialGuaranteeAsset.getBankCode();

        if (null != bankCodeRef &&
                ((bankCodeRefFromDB != null && !bankCodeRef.equals(bankCodeRefFromDB)) ||
                        bankCodeRefFromDB == null && financialGuaranteeAsset.getIssuers() == null)
                ) {

            if (null != methodExecutionContext.getTransitionExecutionContext()) {
                if (methodExecutionContext.isWarningAccepted("cscollateral/financialGuaranteeIssuerPartnerWarning")) {
                    // Keep the bank code stored in DB
                    financialGuaranteeAsset.setBankCode(bankCodeRefFromDB);
                    return;
                }
            }

            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_BankCode", bankCodeRef);

            Partner identifiedPartner = getPartnerFromCodeElement(codeElement, "cscollateral/financialGuaranteeIssuerPartnerNotFound", "cscollateral/financialGuaranteeIssuerPartnerWarning", methodExecutionContext);

            if (null != identifiedPartner) {

                getCrudManager().getEntityManager().flush();

                if (previousIssuer == null) {
                    previousIssuer = new FinancialGuaranteeIssuer();
                }
                previousIssuer.setPartner(identifiedPartner);
                previousIssuer.setFinancialGuarantee(financialGuaranteeAsset);
                previousIssuer.setState("CREATED");
                previousIssuer.setPartnerDescription(identifiedPartner.getDescription());
                previousIssuer.setPartnerRoleType("FIGIS");
                descriptionManager.calculateDescription(previousIssuer);
                this.save((AuditedEntity) previousIssuer, methodExecutionContext);
                financialGuaranteeAsset.setIssuers(previousIssuer);
                this.save((AuditedEntity) financialGuaranteeAsset, methodExecutionContext);
            } else {
                // Keep the bank code stored in DB
                financialGuaranteeAsset.setBankCode(bankCodeRefFromDB);
            }
        }
    }

    /**
     * Same pattern with the DEPBA role. There is no early warning check; an accepted warning
     * arrives as a null partner from getPartnerFromCodeElement.
     */
    private void setDepositBankForDepositAsset(DepositAsset depositAsset, MethodExecutionContext methodExecutionContext, String bankCodeRefFromDB, DepositBank previousBank) {
        String bankCodeRef = depositAsset.getBankCode();

        if (null != bankCodeRef &&
                ((bankCodeRefFromDB != null && !bankCodeRef.equals(bankCodeRefFromDB)) ||
                        bankCodeRefFromDB == null && depositAsset.getBank() == null)
                ) {
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_BankCode", bankCodeRef);

            Partner identifiedPartner = getPartnerFromCodeElement(codeElement, "cscollateral/depositBankPartnerNotFound", "cscollateral/depositBankPartnerWarning", methodExecutionContext);

            if (identifiedPartner != null) {

                getCrudManager().getEntityManager().flush();

                if (previousBank == null) {
                    previousBank = new DepositBank();
                }

                previousBank.setPartner(identifiedPartner);
                previousBank.setDeposit(depositAsset);
                previousBank.setState("CREATED");
                previousBank.setPartnerDescription(identifiedPartner.getDescription());
                previousBank.setPartnerRoleType("DEPBA");


                descriptionManager.calculateDescription(previousBank);
                this.save((AuditedEntity) previousBank, methodExecutionContext);

                depositAsset.setBank(previousBank);

                this.save((AuditedEntity) depositAsset, methodExecutionContext);
            } else {
                // Keep the bank code stored in DB
                depositAsset.setBankCode(bankCodeRefFromDB);
            }
        }
    }

    /**
     * Keeps the life insurance blocked-at link in step with the insurance company code, and
     * mirrors the result onto the transition asset.
     */
    private void setBlockedAtInsuranceCompany(CollateralAsset asset, CollateralAsset transitionAsset, String insuranceCompanyRefFromDB, MethodExecutionContext methodExecutionContext) {
        if (asset instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = (LifeInsuranceAsset) asset;
            // Remove blocked at if insurance company was removed
            if (null == lifeInsuranceAsset.getInsuranceCompany()) {
                if (null != lifeInsuranceAsset.getBlockedAt()) {
                    this.delete((AuditedEntity) lifeInsuranceAsset.getBlockedAt(), methodExecutionContext);
                }
                lifeInsuranceAsset.setBlockedAt(null);
                if (transitionAsset instanceof LifeInsuranceAsset) {
                    ((LifeInsuranceAsset) transitionAsset).setInsuranceCompany(null);
                    ((LifeInsuranceAsset) transitionAsset).setBlockedAt(null);
                }

                this.save((AuditedEntity) lifeInsuranceAsset, methodExecutionContext);
            } else {
                // Save or update blocked at if company is set or changed
                LifeInsInsuranceCompany previousBlockedAt = null;
                String insuranceCompanyRef = lifeInsuranceAsset.getInsuranceCompany();

                // The existing link is fetched only for a persisted asset whose code differs from
                // the DB value, nulls included.
                if (null != lifeInsuranceAsset.getId()) {
                    if ((insuranceCompanyRefFromDB != null && insuranceCompanyRef != null && !insuranceCompanyRefFromDB.equals(insuranceCompanyRef))
                            || (insuranceCompanyRefFromDB != null && insuranceCompanyRef == null)
                            || (insuranceCompanyRefFromDB == null && insuranceCompanyRef != null)
                            ) {
                        previousBlockedAt = this.getLifeInsAssetBlockedAt(lifeInsuranceAsset.getId());
                    }
                }

                setBlockedAtForLifeInsuranceAsset(lifeInsuranceAsset, methodExecutionContext, insuranceCompanyRefFromDB, previousBlockedAt);
                // Copies the code after any revert, so the transition asset matches what was
                // stored.
                if (transitionAsset instanceof LifeInsuranceAsset) {
                    ((LifeInsuranceAsset) transitionAsset).setInsuranceCompany(lifeInsuranceAsset.getInsuranceCompany());
                }
            }
        }
    }

    /**
     * Keeps the deposit bank link in step with the bank code. Foreign accounts, or accounts with
     * no code, lose both link and code.
     */
    private void setDepositBank(CollateralAsset asset, CollateralAsset transitionAsset, String bankCodeRefFromDB, MethodExecutionContext methodExecutionContext) {
        if (asset instanceof DepositAsset) {
            DepositAsset depositAsset = (DepositAsset) asset;

            // isTrue treats null as false, so a null foreignAccount counts as domestic.
            if (!BooleanUtils.isTrue(depositAsset.getForeignAccount()) && depositAsset.getBankCode() != null) {
                DepositBank previousDepositBank = null;
                String bankCodeRef = depositAsset.getBankCode();

                if (null != depositAsset.getId()) {

                    if ((bankCodeRefFromDB != null && bankCodeRef != null && !bankCodeRefFromDB.equals(bankCodeRef))
                            || (bankCodeRefFromDB != null && bankCodeRef == null)
                            || (bankCodeRefFromDB == null && bankCodeRef != null)
                            ) {
                        previousDepositBank = this.getDepositAssetDepositBank(depositAsset.getId());
                    }
                }

                setDepositBankForDepositAsset(depositAsset, methodExecutionContext, bankCodeRefFromDB, previousDepositBank);
                if (transitionAsset instanceof DepositAsset) {
                    ((DepositAsset) transitionAsset).setBankCode(depositAsset.getBankCode());
                }
            } else {
                if (null != depositAsset.getBank()) {
                    delete((AuditedEntity) depositAsset.getBank(), methodExecutionContext);
                }
                depositAsset.setBank(null);
                depositAsset.setBankCode(null);
                if (transitionAsset instanceof DepositAsset) {
                    ((DepositAsset) transitionAsset).setBank(null);
                    ((DepositAsset) transitionAsset).setBankCode(null);
                }
                this.save((AuditedEntity) depositAsset, methodExecutionContext);
            }
        }
    }

    /**
     * Expects exactly one row. getSingleResult throws when there is none, which includes a null
     * collateral id. A null column gives null.
     */
    public Long getAssetId(Collateral collateral) {
        Query nativeQuery = getEntityManager().createNativeQuery("select collateral_asset_id from cms_collateral where id = " + collateral.getId());

        Object singleResult = nativeQuery.getSingleResult();

        Long result = null;

        // Native queries return a driver-specific numeric type, so any Number is accepted.
        if (singleResult instanceof Number) {
            result = ((Number) singleResult).longValue();
        }

        return result;
    }

    /**
     * Tells whether the asset has an activated or preactivated collateral.
     *
     * @param collateralAsset asset to check
     */
    @Override
    public boolean hasActiveCollateralToAsset(CollateralAsset collateralAsset) {
        // A lazy collection that is not loaded is fetched first. The fetched asset may be null,
        // which the check below covers.
        if (!Hibernate.isInitialized(collateralAsset.getCollaterals())) {
            collateralAsset = collateralAssetBatchManager.fetchAsset(collateralAsset);
        }

        boolean hasActiveCollateral = false;

        if (collateralAsset != null && CollectionUtils.isNotEmpty(collateralAsset.getCollaterals())) {
            for (Collateral collateral : collateralAsset.getCollaterals()) {
                // Only these two states count as active.
                if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                    hasActiveCollateral = true;
                    break;
                }
            }
        }

        return hasActiveCollateral;
    }

    @Override
    public boolean hasActivatedOrPreactivatedCollateralToAsset(CollateralAsset collateralAsset) {
        this.collateralAssetBatchManager.fetchAsset(collateralAsset);
        boolean hasActiveCollateral = false;
        for (Collateral collateral : collateralAsset.getCollaterals()) {
            if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                hasActiveCollateral = true;
                break;
            }
        }
        return hasActiveCollateral;
    }

    /**
     * True only when the asset has an activated or preactivated collateral and at least one
     * blockage carries a blockage ID.
     */
    public boolean isAccountFieldsDisabled(DepositAsset depositAsset) {
        boolean result = hasActivatedOrPreactivatedCollateralToAsset(depositAsset);
        if (result) {
            Collection<AccountBlockage> blockages = findAccountBlockagesForDepositAsset(depositAsset);
            result = false;
            if (!CollectionUtils.isEmpty(blockages)) {
                for (AccountBlockage blockage : blockages) {
                    if (blockage.getBlockageID() != null) {
                        result = true;
                        break;
                    }
                }

            }
        }
        return result;
    }

    /**
     * Handles removal of asset items during a transition. For a functional unit, it drops the
     * pledgers that the removed items share with it. It rejects leaving a persisted asset with no
     * items while it has non-H valuations or an active collateral.
     */
    @Override
    public void handleDeleteItem(CollateralAsset asset, MethodExecutionContext methodExecutionContext) {
        if (null != methodExecutionContext &&
                null != methodExecutionContext.getTransitionExecutionContext() &&
                null != methodExecutionContext.getTransitionExecutionContext().getAssociationModificationInfo()) {
            List<AssociationModificationInfo> associationModificationInfos = methodExecutionContext.getTransitionExecutionContext().getAssociationModificationInfo();
            for (AssociationModificationInfo associationModificationInfo : associationModificationInfos) {
                if (null != associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity() &&
                        associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity().contains("assetItems") &&
                        CollectionUtils.isNotEmpty(associationModificationInfo.getRemovedEntityIds())
                ) {
                    int removedItemCount = 0;
                    // Only Long ids are counted and processed; other id types are skipped.
                    for (Object object : associationModificationInfo.getRemovedEntityIds()) {
                        if (object instanceof Long) {
                            removedItemCount++;
                            if (asset instanceof FunctionalUnit) {
                                RealEstateAssetItem realEstateAssetItem = find(RealEstateAssetItem.class, (Long) object);
                                if (null != realEstateAssetItem) {

                                    // A copy is filtered so the original set is not changed while
                                    // it is iterated. The set is then cleared and refilled, which
                                    // keeps the same collection instance on the entity.
                                    Set<RealEstatePledger> pledgers = Sets.newHashSet(((FunctionalUnit) asset).getRealEstatePledgers());
                                    for (RealEstatePledger realEstatePledger : ((FunctionalUnit) asset).getRealEstatePledgers()) {
                                        if (realEstateAssetItem.getRealEstatePledgers().contains(realEstatePledger)) {
                                            pledgers.remove(realEstatePledger);
                                        }
                                    }
                                    ((FunctionalUnit) asset).getRealEstatePledgers().clear();
                                    ((FunctionalUnit) asset).getRealEstatePledgers().addAll(pledgers);
                                }
                            }
                        }
                    }
                    Set<CollateralAssetItem> items = asset.getAssetItems();
                    // Checked per matching modification info against the items still on the asset.
                    // removedItemCount must be non-zero, so a change with no Long ids never
                    // triggers it.
                    if (removedItemCount != 0 && (items == null || items.size() == 0) && asset.getId() != null &&
                            (valuationManager.hasNonHValuations(asset) || hasActiveCollateralToAsset(asset))) {
                        throw new ValidationException(new ValidationResult("cscollateral/cannotUnlinkLastAssetItem"));
                    }
                }
            }
        }
    }

    /**
     * True when the number of collaterals marked for termination equals the number of
     * non-terminated ones. For example, with 3 collaterals, 1 terminated and 2 marked, 2 == 2
     * gives true.
     */
    @Override
    public boolean hasAssetNonMarkedForTerminationCollateral(final CollateralAsset asset) {

        CollateralAsset loadedAsset = find(CollateralAsset.class, asset.getId());

        // An asset without collaterals gives false rather than a vacuous true.
        if (loadedAsset.getCollaterals().isEmpty()) {
            return false;
        }


        // count marked for termination
        int markedForTerminationCollaterals = Lists.newArrayList(Iterables.filter(
                loadedAsset.getCollaterals(),
                new Predicate<Collateral>() {
                    @Override
                    public boolean apply(Collateral c) {
                        return c.isMarkedForTermination();
                    }
                })).size();

        int nonTerminatedCollaterals = 0;

        for (Collateral c : find(CollateralAsset.class, asset.getId()).getCollaterals()) {
            // getState() must be non-null here, otherwise this throws.
            if (!c.getState().equals("terminated")) {
                nonTerminatedCollaterals++;
            }
        }

        return nonTerminatedCollaterals == markedForTerminationCollaterals;
    }


}
