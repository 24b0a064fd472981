package cz.talberia.colmanejb.asset;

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
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

    @Override
    public Set<ModelingAssetRelation> fetchModelingAssetRelations(CollateralAsset collateralAsset) {
        if (collateralAsset != null && collateralAsset.getId() != null) {
            // The left fetch join still returns an asset that has no relations, giving it an empty
            // collection.
            CollateralAsset asset = runJPQLQueryWithSingleResult("select asset " +
                    "from " + CollateralAsset.class.getSimpleName() + " asset " +
                    "left join fetch asset.modelingAssetRelations " +
                    "where asset.id = ? ", collateralAsset.getId());

            return asset.getModelingAssetRelations();
        }
        return new HashSet<ModelingAssetRelation>();
    }

    /**
     * Deletes every aval and endorsement of the bill of exchange with this id, together with their
     * collateral providers, then saves the emptied asset. The id must name an existing bill of
     * exchange, because the entity is cast and dereferenced without a check.
     */
    public void clearAvalEndorsementLists(Long id,
                                          MethodExecutionContext executionContext) {
        BillOfExchangeAsset asset = (BillOfExchangeAsset) ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).find(BillOfExchangeAsset.class, id);
        // load the lazy collection before iterating it
        asset.getAvals().size();

        // Each aval is detached from the asset before it is deleted. Its providers lose their
        // original partner role link before each provider is deleted.
        for (BoeAval aval : asset.getAvals()) {
            aval.setBillOfExchange(null);
            for (CollateralProvider ca : aval.getPartnerRole()) {
                ca.setOriginalPartnerRole(null);
                delete(ca , executionContext);
            }
            // Emptying the role list after the inner loop, not inside it, keeps the iteration free
            // of a ConcurrentModificationException.
            aval.getPartnerRole().clear();

            delete(aval , executionContext);
        }

        // The asset's own list is cleared only after the loop for the same reason, so the saved
        // asset no longer refers to the deleted avals.
        asset.getAvals().clear();

        // The endorsements collection is initialized the same way before it is iterated.
        asset.getEndorsements().size();

        for (BoeEndorsement endorsement : asset.getEndorsements()) {
            endorsement.setBillOfExchange(null);
            for (CollateralProvider ca : endorsement.getPartnerRole()) {
                ca.setOriginalPartnerRole(null);
                delete(ca , executionContext);
            }
            endorsement.getPartnerRole().clear();
            delete(endorsement , executionContext);
        }
        asset.getEndorsements().clear();


        // Saving last persists the emptied collections after all dependent rows have been deleted.
        save((AuditedEntity) asset, executionContext);

    }

    /**
     * Builds the union of assets of every type where the partner appears in any role. A null or
     * id-less partner yields an empty set. Results from different types and queries are merged in
     * one set. Within one persistence context the same row is the same instance, so an asset
     * reached through several roles appears once.
     */
    @Override
    public Set<CollateralAsset> getCollateralAssets(Partner partner, Set<String> states) {
        Set<CollateralAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            // A null state filter becomes an empty set, so the ":states" parameter is never bound
            // to null.
            if (states == null) {
                states = new HashSet<>();
            }
            result.addAll(getBillOfExchangeAssets(partner, states));
            result.addAll(getDepositAssets(partner, states));
            // Only this aggregate passes true, so portfolio guarantee issuers are included. The
            // public two-argument overload leaves them out.
            result.addAll(getFinancialGuaranteeAssets(partner, states, true));
            result.addAll(getFunctionalUnits(partner, states));
            result.addAll(getGuaranteeAssets(partner, states));
            result.addAll(getLifeInsuranceAssets(partner, states));
            result.addAll(getMovableAssets(partner, states));
            result.addAll(getOtherAssets(partner, states));
            result.addAll(getReceivableAssets(partner, states));
            result.addAll(getSecurityAssets(partner, states));
        }
        return result;
    }

    private Set<BillOfExchangeAsset> getBillOfExchangeAssets(Partner partner, Set<String> states) {
        Set<BillOfExchangeAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            // Left joins let an asset match through either side of the OR. A bill with an emitter
            // but no remitter is still found by its emitter.
            String jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.emitter emitter " +
                    "left join asset.remitter remitter " +
                    "where asset.state in :states and" +
                    " (emitter.partner.id = :partnerId or remitter.partner.id = :partnerId)";
            TypedQuery<BillOfExchangeAsset> query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            // Each collection role is a separate query whose result is added to the set. This
            // keeps one asset from being joined across several collections in a single statement.
            jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.avals aval " +
                    "where asset.state in :states and" +
                    " aval.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.debtors debtor " +
                    "where asset.state in :states and" +
                    " debtor.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.endorsements endorsement " +
                    "where asset.state in :states and" +
                    " endorsement.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<DepositAsset> getDepositAssets(Partner partner, Set<String> states) {
        Set<DepositAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + DepositAsset.class.getSimpleName() + " asset " +
                    "left join asset.accountOvner accountOwner " +
                    "left join asset.bank bank " +
                    "where asset.state in :states and" +
                    " (accountOwner.partner.id = :partnerId or bank.partner.id = :partnerId)";
            TypedQuery<DepositAsset> query = getEntityManager().createQuery(jpql, DepositAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    public Set<FinancialGuaranteeAsset> getFinancialGuaranteeAssets(Partner partner, Set<String> states) {
        return getFinancialGuaranteeAssets(partner, states, false);
    }

    /**
     * With extended true, assets whose portfolio guarantee issuer is the partner are added to
     * those whose direct issuer is the partner.
     */
    private Set<FinancialGuaranteeAsset> getFinancialGuaranteeAssets(Partner partner, Set<String> states, boolean extended) {
        Set<FinancialGuaranteeAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + FinancialGuaranteeAsset.class.getSimpleName() + " asset " +
                    "left join asset.issuers issuer " +
                    "where asset.state in :states and" +
                    " issuer.partner.id = :partnerId";
            TypedQuery<FinancialGuaranteeAsset> query = getEntityManager().createQuery(jpql, FinancialGuaranteeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            if (extended) {
                jpql = "select asset " +
                        "from " + FinancialGuaranteeAsset.class.getSimpleName() + " asset " +
                        "left join asset.portfolioGuarantee guarantee " +
                        "left join guarantee.portfolioGuaranteeIssuer pgi " +
                        "where asset.state in :states and" +
                        " pgi.partner.id = :partnerId";
                query = getEntityManager().createQuery(jpql, FinancialGuaranteeAsset.class);
                query.setParameter("partnerId", partner.getId());
                query.setParameter("states", states);
                result.addAll(query.getResultList());
            }
        }
        return result;
    }

    private Set<FunctionalUnit> getFunctionalUnits(Partner partner, Set<String> states) {
        Set<FunctionalUnit> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + FunctionalUnit.class.getSimpleName() + " asset " +
                    "left join asset.realEstatePledgers pledger " +
                    "where asset.state in :states and" +
                    " pledger.partner.id = :partnerId";
            TypedQuery<FunctionalUnit> query = getEntityManager().createQuery(jpql, FunctionalUnit.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + FunctionalUnit.class.getSimpleName() + " asset " +
                    "left join asset.thirdPartyPledges tppledge " +
                    "left join tppledge.thirdPartyPledger tpp " +
                    "where asset.state in :states and" +
                    " tpp.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, FunctionalUnit.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    public Set<GuaranteeAsset> getGuaranteeAssets(Partner partner, Set<String> states) {
        Set<GuaranteeAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + GuaranteeAsset.class.getSimpleName() + " asset " +
                    "left join asset.guaranteeIssuer gi " +
                    "where asset.state in :states and" +
                    " gi.partner.id = :partnerId";
            TypedQuery<GuaranteeAsset> query = getEntityManager().createQuery(jpql, GuaranteeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<LifeInsuranceAsset> getLifeInsuranceAssets(Partner partner, Set<String> states) {
        Set<LifeInsuranceAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + LifeInsuranceAsset.class.getSimpleName() + " asset " +
                    "left join asset.blockedFor bf " +
                    "left join asset.blockedAt ba " +
                    "left join asset.insured insured " +
                    "where asset.state in :states and" +
                    " (bf.partner.id = :partnerId or ba.partner.id = :partnerId or insured.partner.id = :partnerId)";
            TypedQuery<LifeInsuranceAsset> query = getEntityManager().createQuery(jpql, LifeInsuranceAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<MovableAsset> getMovableAssets(Partner partner, Set<String> states) {
        Set<MovableAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + MovableAsset.class.getSimpleName() + " asset " +
                    "left join asset.assetOwners owner " +
                    "where asset.state in :states and" +
                    " owner.partner.id = :partnerId";
            TypedQuery<MovableAsset> query = getEntityManager().createQuery(jpql, MovableAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<OtherAsset> getOtherAssets(Partner partner, Set<String> states) {
        Set<OtherAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + OtherAsset.class.getSimpleName() + " asset " +
                    "left join asset.otherAssetOwners owner " +
                    "where asset.state in :states and" +
                    " owner.partner.id = :partnerId";
            TypedQuery<OtherAsset> query = getEntityManager().createQuery(jpql, OtherAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + OtherAsset.class.getSimpleName() + " asset " +
                    "left join asset.assetItems assetItems " +
                    "left join assetItems.pledgedCompany company " +
                    "where asset.state in :states and" +
                    " company.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, OtherAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<ReceivableAsset> getReceivableAssets(Partner partner, Set<String> states) {
        Set<ReceivableAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + ReceivableAsset.class.getSimpleName() + " asset " +
                    "left join asset.owner owner " +
                    "where asset.state in :states and" +
                    " owner.partner.id = :partnerId";
            TypedQuery<ReceivableAsset> query = getEntityManager().createQuery(jpql, ReceivableAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + ReceivableAsset.class.getSimpleName() + " asset " +
                    "left join asset.subdebtors subdebtor " +
                    "where asset.state in :states and" +
                    " subdebtor.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, ReceivableAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<SecurityAsset> getSecurityAssets(Partner partner, Set<String> states) {
        Set<SecurityAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + SecurityAsset.class.getSimpleName() + " asset " +
                    "left join asset.securityCustodian sc " +
                    "left join asset.owner owner " +
                    "where asset.state in :states and" +
                    " (sc.partner.id = :partnerId or owner.partner.id = :partnerId)";
            TypedQuery<SecurityAsset> query = getEntityManager().createQuery(jpql, SecurityAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + SecurityAsset.class.getSimpleName() + " asset " +
                    "left join asset.assetItems assetItem " +
                    "left join assetItem.itemEmitter emitter " +
                    "where asset.state in :states and" +
                    " (emitter.partner.id = :partnerId)";
            query = getEntityManager().createQuery(jpql, SecurityAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    /**
     * True only when the given haircut is positive and the maximum haircut is positive or not set.
     * For example, a missing maximum and a given haircut of 0.1 gives true. A maximum of 0 and a
     * given haircut of 0.1 gives false. A given haircut of null or 0 always gives false.
     */
    @Override
    public boolean areHaircutsGreaterThanZero(CollateralAsset asset) {
        if (asset != null && asset.getCollateralTypeSettings() != null) {
            boolean maxHaircutGreaterThenZero = false;
            if (asset.getCollateralTypeSettings().getMaxHaircut() != null) {
                if (asset.getCollateralTypeSettings().getMaxHaircut().compareTo(BigDecimal.ZERO) > 0) {
                    maxHaircutGreaterThenZero = true;
                }
            } else {
                // A missing maximum is treated as no limit, so only the given haircut decides.
                maxHaircutGreaterThenZero = true;
            }
            return (maxHaircutGreaterThenZero
                    && (asset.getGivenHaircut() != null)
                    && (asset.getGivenHaircut().compareTo(BigDecimal.ZERO) > 0));
        }
        return false;
    }

    /**
     * Loads the asset with its collaterals and collateral type settings fetched. The nested loops
     * also initialize the documents, so the graph can be read once the asset is detached. A null
     * id returns null without a query.
     */
    public CollateralAsset findCollateralAssetWithCollateralsAndDocuments(
            Long collateralAssetId) {
        if (collateralAssetId == null) {
            return null;
        }
        // "distinct" is needed because fetching the collaterals collection repeats the asset row
        // once per collateral.
        CollateralAsset result = runJPQLQueryWithSingleResult("select distinct ca from "
                        + CollateralAsset.class.getSimpleName()
                        + " ca left join fetch ca.collaterals left join fetch ca.collateralTypeSettings " +
                        "where ca.id = ?",
                CollateralAsset.class, collateralAssetId);
        // touch the lazy associations so they are loaded
        for (Collateral collateral : result.getCollaterals()) {
            // size() is called only on a non-empty collection, which also skips a null one.
            if (!CollectionUtils.isEmpty(collateral
                    .getCollateralActivationDocumentSettings())) {
                collateral.getCollateralActivationDocumentSettings().size();
            }
            for (Document document : collateral.getMainDocuments()) {
                document.getId();
            }
            for (Document document : collateral.getDocuments()) {
                document.getId();
                // Collaterals of each document are touched too, so navigating back from a document
                // works without a session.
                for (Collateral c : document.getCollaterals()) {
                    c.getId();
                }
            }
        }
        return result;
    }

    public Boolean availableForBorrowDocuments(Long collateralAssetId) {
        if (collateralAssetId == null) {
            return false;
        }
        // Returns a three-way answer. False when the id is null or no collateral is in the
        // searched states. Null when at least one such collateral already has a sent internal
        // notification with code "3100". True otherwise. Callers must check for null before
        // unboxing, or they get a NullPointerException.
        CollateralAsset asset = (CollateralAsset) this.find(CollateralAsset.class, collateralAssetId);
        // Only preactivated and activated collaterals count, compared by their text form against
        // the collateral state.
        Set<String> searchedStates = new HashSet<>(Arrays.asList(Collateral.States.PREACTIVATED.getText(),
                Collateral.States.ACTIVATED.getText()));
        CSNotificationManager notificationManager = (CSNotificationManager) EJBHelper.getInstance().getEjb(CSNotificationManager.class);
        boolean collateralFound = false;
        for (Collateral collateral : asset.getCollaterals()) {
            // Null entries in the collaterals collection are skipped rather than failing.
            if (collateral != null && searchedStates.contains(collateral.getState())) {
                collateralFound = true;
                // The first matching collateral with a sent notification ends the loop, so later
                // collaterals are not checked.
                if (!CollectionUtils.isEmpty(notificationManager.wasNotificationSent(
                        collateral, "3100", TaskNotification.NotificationTypes.INTERNAL))) {
                    return null;
                }
            }
        }
        return collateralFound;
    }

}
