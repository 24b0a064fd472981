package cz.talberia.colmanejb.asset;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Keeps the collateral providers in step with the partner roles of a collateral asset. The work
 * dispatches on the concrete asset type. An asset of any type not listed in a method causes no
 * action there.
 */
@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

    /**
     * Injected bean; used only to load a functional unit during update.
     */
    @EJB
    private FunctionalUnitManager functionalUnitManager;

    /**
     * Creates collateral providers for the partner roles of the given asset on each of the given collaterals.
     */
    private void createPartnerRolesToCollateralProvider(CollateralAsset entity, List<Collateral> collateralList, MethodExecutionContext executionContext) {
        // The instanceof chain below tests what getImplementation returns, not the argument as
        // passed. Every branch also reads the asset from this reassigned variable.
        entity = CollateralAssetBatchHelper.getImplementation(entity);
        if (entity instanceof BillOfExchangeAsset) {
            // An asset without an id is used as passed, so an asset not yet saved contributes its
            // in-memory roles. An asset with an id is reloaded with find and its stored roles are
            // used. Every branch below follows the same rule.
            BillOfExchangeAsset billOfExchangeAsset = (BillOfExchangeAsset)(entity.getId() == null ? entity : find(BillOfExchangeAsset.class, entity.getId()));

            // Avals, debtors and the emitter are merged into one set. A role found in more than
            // one of them is then processed only once.
            Set<PartnerRole> partnerRoles = new HashSet<PartnerRole>(billOfExchangeAsset.getAvals());
            partnerRoles.addAll(billOfExchangeAsset.getDebtors());

            if (billOfExchangeAsset.getEmitter() != null) {
                partnerRoles.add(billOfExchangeAsset.getEmitter());
            }

            for (PartnerRole partnerRole : partnerRoles) {
                createCollateralProvidersForCollateralAssetInternal(partnerRole, collateralList, executionContext);
            }
        } else if (entity instanceof DepositAsset) {
            DepositAsset depositAsset = (DepositAsset)(entity.getId() == null ? entity : find(DepositAsset.class, entity.getId()));
            AccountOwner accountOwner = depositAsset.getAccountOvner();

            if(accountOwner != null){
                createCollateralProvidersForCollateralAssetInternal(accountOwner, collateralList, executionContext);
            }

        } else if (entity instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset financialGuaranteeAsset = (FinancialGuaranteeAsset)(entity.getId() == null ? entity : find(FinancialGuaranteeAsset.class, entity.getId()));
            FinancialGuaranteeIssuer issuer = financialGuaranteeAsset.getIssuers();

            if(issuer != null){
                createCollateralProvidersForCollateralAssetInternal(issuer, collateralList, executionContext);
            }

        } else if (entity instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = (LifeInsuranceAsset)(entity.getId() == null ? entity : find(LifeInsuranceAsset.class, entity.getId()));
            LifeInsInsuredPerson insured = lifeInsuranceAsset.getInsured();

            if(insured != null){
                createCollateralProvidersForCollateralAssetInternal(insured, collateralList, executionContext);
            }

        } else if (entity instanceof ReceivableAsset) {
            ReceivableAsset receivableAsset = (ReceivableAsset)(entity.getId() == null ? entity : find(ReceivableAsset.class, entity.getId()));
            ReceivableOwner owner = receivableAsset.getOwner();

            if(owner != null){
                createCollateralProvidersForCollateralAssetInternal(owner, collateralList, executionContext);
            }

        } else if (entity instanceof GuaranteeAsset) {
            GuaranteeAsset guaranteeAsset = (GuaranteeAsset)(entity.getId() == null ? entity : find(GuaranteeAsset.class, entity.getId()));
            if(guaranteeAsset.getGuaranteeIssuer() != null){
                createCollateralProvidersForCollateralAssetInternal(guaranteeAsset.getGuaranteeIssuer(), collateralList, executionContext);
            }

        } else if (entity instanceof MovableAsset) {
            MovableAsset movableAsset = (MovableAsset)(entity.getId() == null ? entity : find(MovableAsset.class, entity.getId()));
            Set<MovableOwner> assetOwners = movableAsset.getAssetOwners();

            // Every owner is processed with no state filter. Only functional units skip
            // "UNIDENTIFIED" pledgers.
            for(MovableOwner assetOwner: assetOwners){
                createCollateralProvidersForCollateralAssetInternal(assetOwner, collateralList, executionContext);
            }
        } else if (entity instanceof OtherAsset) {
            OtherAsset otherAsset = (OtherAsset)(entity.getId() == null ? entity : find(OtherAsset.class, entity.getId()));
            Set<OtherAssetOwner> otherAssetOwners = otherAsset.getOtherAssetOwners();

            for(OtherAssetOwner otherAssetOwner: otherAssetOwners){
                createCollateralProvidersForCollateralAssetInternal(otherAssetOwner, collateralList, executionContext);
            }
        } else if (entity instanceof FunctionalUnit) {
            FunctionalUnit functionalUnitAsset = (FunctionalUnit)(entity.getId() == null ? entity : find(FunctionalUnit.class, entity.getId()));
            Set<RealEstatePledger> realEstatePledgers = functionalUnitAsset.getRealEstatePledgers();

            for(RealEstatePledger realEstatePledger: realEstatePledgers){
                // Pledgers whose state is "UNIDENTIFIED" never get a collateral provider. The
                // constant is on the left, so a pledger with a null state is processed.
                if(!"UNIDENTIFIED".equals(realEstatePledger.getState())){
                    createCollateralProvidersForCollateralAssetInternal(realEstatePledger, collateralList, executionContext);
                }
            }
        } else if (entity instanceof SecurityAsset) {
            SecurityAsset securityAsset = (SecurityAsset)(entity.getId() == null ? entity : find(SecurityAsset.class, entity.getId()));
            Set<SecurityOwner> owners = securityAsset.getOwner();

            for(SecurityOwner owner: owners){
                createCollateralProvidersForCollateralAssetInternal(owner, collateralList, executionContext);
            }
        }
    }

    /**
     * Recreates collateral providers for the roles the asset will have after the pending changes.
     * Stored roles flagged deleted are dropped, and pending new roles from newCompositeEntities
     * are added. The asset is always reloaded by id, so the entity must already be persisted.
     * newCompositeEntities may be null, meaning no pending additions.
     */
    @Override
    public void updatePartnerRolesToCollateralProvider(CollateralAsset entity, List<? extends BusinessEntityHolder> newCompositeEntities, MethodExecutionContext executionContext) {
        if (entity instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset billOfExchangeAsset = find(BillOfExchangeAsset.class, entity.getId());

            // Only avals and debtors take part in the deleted filter. The emitter joins later.
            Set<PartnerRole> partnerRoles = new HashSet<PartnerRole>(billOfExchangeAsset.getAvals());
            partnerRoles.addAll(billOfExchangeAsset.getDebtors());

            // remove awaiting for delete
            Iterator<PartnerRole> itPartnerRoles = partnerRoles.iterator();
            while (itPartnerRoles.hasNext()){
                PartnerRole elem = itPartnerRoles.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itPartnerRoles.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                // This cast is unchecked, so every element must be a PartnerRole. A wrong element
                // type does not fail here. It fails with ClassCastException only when the loop
                // below reads it.
                partnerRoles.addAll((Collection<? extends PartnerRole>)newCompositeEntities);
            }

            // The emitter is added after the deleted filter. It is therefore always included when
            // present, whatever its deleted flag.
            if (billOfExchangeAsset.getEmitter() != null) {
                partnerRoles.add(billOfExchangeAsset.getEmitter());
            }

            for (PartnerRole partnerRole : partnerRoles) {
                createCollateralProvidersForCollateralAsset(partnerRole, billOfExchangeAsset, executionContext);
            }
        } else if (entity instanceof DepositAsset) {
            // The single-role assets use only the stored role. newCompositeEntities and the
            // deleted flag are ignored in these branches.
            DepositAsset depositAsset = find(DepositAsset.class, entity.getId());
            AccountOwner accountOwner = depositAsset.getAccountOvner();

            if(accountOwner != null){
                createCollateralProvidersForCollateralAsset(accountOwner, depositAsset, executionContext);
            }

        } else if (entity instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset financialGuaranteeAsset = find(FinancialGuaranteeAsset.class, entity.getId());
            FinancialGuaranteeIssuer issuer = financialGuaranteeAsset.getIssuers();

            if(issuer != null){
                createCollateralProvidersForCollateralAsset(issuer, financialGuaranteeAsset, executionContext);
            }

        } else if (entity instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = find(LifeInsuranceAsset.class, entity.getId());
            LifeInsInsuredPerson insured = lifeInsuranceAsset.getInsured();

            if(insured != null){
                createCollateralProvidersForCollateralAsset(insured, lifeInsuranceAsset, executionContext);
            }

        } else if (entity instanceof ReceivableAsset) {
            ReceivableAsset receivableAsset = find(ReceivableAsset.class, entity.getId());
            ReceivableOwner owner = receivableAsset.getOwner();

            if(owner != null){
                createCollateralProvidersForCollateralAsset(owner, receivableAsset, executionContext);
            }

        } else if (entity instanceof GuaranteeAsset) {
            GuaranteeAsset guaranteeAsset = find(GuaranteeAsset.class, entity.getId());
            // The single guarantee issuer is wrapped in a set, or an empty set when absent. It
            // then goes through the same delete and merge steps as the assets that have several
            // owners.
            Set<GuaranteeIssuer> guaranteeIssuers = guaranteeAsset.getGuaranteeIssuer() == null ? Sets.<GuaranteeIssuer>newHashSet() : Sets.newHashSet(guaranteeAsset.getGuaranteeIssuer());

            // remove awaiting for delete
            Iterator<GuaranteeIssuer> itGuaranteeIssuers = guaranteeIssuers.iterator();
            while (itGuaranteeIssuers.hasNext()){
                GuaranteeIssuer elem = itGuaranteeIssuers.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itGuaranteeIssuers.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                // The same unchecked cast applies here: every element must be a GuaranteeIssuer.
                guaranteeIssuers.addAll((Collection<? extends GuaranteeIssuer>)newCompositeEntities);
            }

            for(GuaranteeIssuer guaranteeIssuer: guaranteeIssuers){
                createCollateralProvidersForCollateralAsset(guaranteeIssuer, guaranteeAsset, executionContext);
            }

        } else if (entity instanceof MovableAsset) {
            MovableAsset movableAsset = find(MovableAsset.class, entity.getId());
            // The copy matters because the loop below removes elements. Removing through the
            // iterator changes only this local set and leaves the asset's own owner collection
            // untouched. The same holds for every Sets.newHashSet and new HashSet copy in this
            // class.
            Set<MovableOwner> assetOwners = Sets.newHashSet(movableAsset.getAssetOwners());

            // remove awaiting for delete
            Iterator<MovableOwner> itAssetOwners = assetOwners.iterator();
            while (itAssetOwners.hasNext()){
                MovableOwner elem = itAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itAssetOwners.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                // Every element must be a MovableOwner. A wrong type surfaces only in the loop
                // below.
                assetOwners.addAll((Collection<? extends MovableOwner>)newCompositeEntities);
            }

            for(MovableOwner assetOwner: assetOwners){
                createCollateralProvidersForCollateralAsset(assetOwner, movableAsset, executionContext);
            }
        } else if (entity instanceof OtherAsset) {
            OtherAsset otherAsset = find(OtherAsset.class, entity.getId());
            Set<OtherAssetOwner> otherAssetOwners = Sets.newHashSet(otherAsset.getOtherAssetOwners());

            // remove awaiting for delete
            Iterator<OtherAssetOwner> itOtherAssetOwners = otherAssetOwners.iterator();
            while (itOtherAssetOwners.hasNext()){
                OtherAssetOwner elem = itOtherAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOtherAssetOwners.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                // Every element must be an OtherAssetOwner. A wrong type surfaces only in the loop
                // below.
                otherAssetOwners.addAll((Collection<? extends OtherAssetOwner>)newCompositeEntities);
            }

            for(OtherAssetOwner otherAssetOwner: otherAssetOwners){
                createCollateralProvidersForCollateralAsset(otherAssetOwner, otherAsset, executionContext);
            }
        } else if (entity instanceof FunctionalUnit) {
            // The functional unit is loaded through functionalUnitManager rather than find. Its
            // pledger set is what gets copied and filtered below.
            FunctionalUnit functionalUnitAsset = functionalUnitManager.findFunctionalUnitWithPledgers((FunctionalUnit) entity);
            Set<RealEstatePledger> realEstatePledgers = Sets.newHashSet(functionalUnitAsset.getRealEstatePledgers());


            // remove awaiting for delete
            Iterator<RealEstatePledger> itRealEstatePledgers = realEstatePledgers.iterator();
            while (itRealEstatePledgers.hasNext()){
                RealEstatePledger elem = itRealEstatePledgers.next();
                // A pledger is dropped when it is flagged deleted itself, or when its real-estate
                // asset item is flagged deleted. A null item or a null flag keeps the pledger.
                if((elem.isDeleted() != null && elem.isDeleted())
                        || (elem.getRealEstateAssetItem() != null && elem.getRealEstateAssetItem().isDeleted() != null && elem.getRealEstateAssetItem().isDeleted())){
                    itRealEstatePledgers.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                // Every element must be a RealEstatePledger. A wrong type surfaces only in the
                // loop below.
                realEstatePledgers.addAll((Collection<? extends RealEstatePledger>)newCompositeEntities);
            }

            for(RealEstatePledger realEstatePledger: realEstatePledgers){
                // The "UNIDENTIFIED" check runs after the new pledgers are merged in, so it also
                // applies to them.
                if(!"UNIDENTIFIED".equals(realEstatePledger.getState())){
                    createCollateralProvidersForCollateralAsset(realEstatePledger, functionalUnitAsset, executionContext);
                }
            }
        } else if (entity instanceof SecurityAsset) {
            SecurityAsset securityAsset = find(SecurityAsset.class, entity.getId());
            Set<SecurityOwner> owners = Sets.newHashSet(securityAsset.getOwner());

            // remove awaiting for delete
            Iterator<SecurityOwner> itOwners = owners.iterator();
            while (itOwners.hasNext()){
                SecurityOwner elem = itOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOwners.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                // Every element must be a SecurityOwner. A wrong type surfaces only in the loop
                // below.
                owners.addAll((Collection<? extends SecurityOwner>)newCompositeEntities);
            }

            for(SecurityOwner owner: owners){
                createCollateralProvidersForCollateralAsset(owner, securityAsset, executionContext);
            }
        }

    }

    /**
     * Removes the collateral providers tied to the asset's current partner roles. The asset is
     * always reloaded by id, so the entity must already be persisted.
     */
    @Override
    public void deletePartnerRolesToCollateralProvider(CollateralAsset entity, MethodExecutionContext executionContext) {

        // For a bill of exchange, all avals, debtors and the emitter are passed without a deleted
        // filter.
        if (entity instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset billOfExchangeAsset = find(BillOfExchangeAsset.class, entity.getId());

            Set<PartnerRole> partnerRoles = new HashSet<PartnerRole>(billOfExchangeAsset.getAvals());
            partnerRoles.addAll(billOfExchangeAsset.getDebtors());

            if (billOfExchangeAsset.getEmitter() != null) {
                partnerRoles.add(billOfExchangeAsset.getEmitter());
            }

            deleteRelatedCollateralProvidersForCollateralAsset(partnerRoles, billOfExchangeAsset, executionContext);
        } else if (entity instanceof DepositAsset) {
            DepositAsset depositAsset = find(DepositAsset.class, entity.getId());
            AccountOwner accountOwner = depositAsset.getAccountOvner();

            // The single role is wrapped in a one-element set so that all branches share one
            // delete call.
            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(accountOwner), depositAsset, executionContext);
        } else if (entity instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset financialGuaranteeAsset = find(FinancialGuaranteeAsset.class, entity.getId());
            FinancialGuaranteeIssuer issuer = financialGuaranteeAsset.getIssuers();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(issuer), financialGuaranteeAsset, executionContext);
        } else if (entity instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = find(LifeInsuranceAsset.class, entity.getId());
            LifeInsInsuredPerson insured = lifeInsuranceAsset.getInsured();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(insured), lifeInsuranceAsset, executionContext);
        } else if (entity instanceof ReceivableAsset) {
            ReceivableAsset receivableAsset = find(ReceivableAsset.class, entity.getId());
            ReceivableOwner owner = receivableAsset.getOwner();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(owner), receivableAsset, executionContext);
        } else if (entity instanceof GuaranteeAsset) {
            GuaranteeAsset guaranteeAsset = find(GuaranteeAsset.class, entity.getId());
            Set<GuaranteeIssuer> guaranteeIssuers = guaranteeAsset.getGuaranteeIssuer() == null ? Sets.<GuaranteeIssuer>newHashSet() : Sets.newHashSet(guaranteeAsset.getGuaranteeIssuer());

            // Roles flagged deleted are left out, so only roles not flagged deleted reach
            // deleteRelatedCollateralProvidersForCollateralAsset. The same filter is applied to
            // the other owner collections below.
            Iterator<GuaranteeIssuer> itGuaranteeIssuers = guaranteeIssuers.iterator();
            while (itGuaranteeIssuers.hasNext()){
                GuaranteeIssuer elem = itGuaranteeIssuers.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itGuaranteeIssuers.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(guaranteeIssuers, guaranteeAsset, executionContext);
        } else if (entity instanceof MovableAsset) {
            MovableAsset movableAsset = find(MovableAsset.class, entity.getId());
            Set<MovableOwner> assetOwners = Sets.newHashSet(movableAsset.getAssetOwners());

            Iterator<MovableOwner> itAssetOwners = assetOwners.iterator();
            while (itAssetOwners.hasNext()){
                MovableOwner elem = itAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itAssetOwners.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(assetOwners, movableAsset, executionContext);
        } else if (entity instanceof OtherAsset) {
            OtherAsset otherAsset = find(OtherAsset.class, entity.getId());
            Set<OtherAssetOwner> otherAssetOwners = Sets.newHashSet(otherAsset.getOtherAssetOwners());

            Iterator<OtherAssetOwner> itOtherAssetOwners = otherAssetOwners.iterator();
            while (itOtherAssetOwners.hasNext()){
                OtherAssetOwner elem = itOtherAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOtherAssetOwners.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(otherAssetOwners, otherAsset, executionContext);
        } else if (entity instanceof FunctionalUnit) {
            // Unlike the update path, the functional unit is loaded here with find and not through
            // functionalUnitManager.
            FunctionalUnit functionalUnitAsset = find(FunctionalUnit.class, entity.getId());
            Set<RealEstatePledger> realEstatePledgers = Sets.newHashSet(functionalUnitAsset.getRealEstatePledgers());

            Iterator<RealEstatePledger> itRealEstatePledgers = realEstatePledgers.iterator();
            while (itRealEstatePledgers.hasNext()){
                RealEstatePledger elem = itRealEstatePledgers.next();
                if((elem.isDeleted() != null && elem.isDeleted())
                        || (elem.getRealEstateAssetItem() != null && elem.getRealEstateAssetItem().isDeleted() != null && elem.getRealEstateAssetItem().isDeleted())){
                    itRealEstatePledgers.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(realEstatePledgers, functionalUnitAsset, executionContext);
        } else if (entity instanceof SecurityAsset) {
            SecurityAsset securityAsset = find(SecurityAsset.class, entity.getId());
            Set<SecurityOwner> owners = Sets.newHashSet(securityAsset.getOwner());

            Iterator<SecurityOwner> itOwners = owners.iterator();
            while (itOwners.hasNext()){
                SecurityOwner elem = itOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOwners.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(owners, securityAsset, executionContext);
        }

    }
}
