/*
 * Answers queries about functional units and tears down the links of the things they hold.
 * Functional units hold real estate asset items, pledgers, property certificates and collaterals.
 * Read methods load entities through the inherited find, runJPQLQuery and
 * runJPQLQueryWithSingleResult helpers, often touching lazy collections so callers can use them
 * later. Removal methods detach a pledger or item from both sides of each association (share,
 * functional unit, printout containers, collateral providers) and save each side, usually after
 * writing a CollateralAssetHistory record with the DELETE transition. The duplicity check first
 * matches units by sorted real estate IDs and then by sorted pledger descriptions. The cadastre
 * methods collect pledge registry entry numbers, query KNProxyServiceWrapper and persist a
 * CadastreSynchronization; the execution context for saves comes from
 * MethodExecutionContextTreadLocal.
 */
package cz.talberia.colmanejb.functionalunit;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.CollateralAssetHistoryItem.TransitionsForHistory;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.exception.CSInvalidPledgeRegistryEntryNumberException;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanapi.realestateshare.RealEstateShareManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.CadastreUtils;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationTestDataGeneratorManager;
import cz.talberia.colmanejb.esbintegration.converter.KNProxyServiceWrapper;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.integration.CSIntegrationOperationException;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of interface with vocabulary of operations for functional units.
 *
 */
@Stateless
public class FunctionalUnitManagerBean extends AbstractManager implements FunctionalUnitManager {

    protected static final Logger logger = LoggerFactory.getLogger(FunctionalUnitManagerBean.class);

    @EJB
    EvaluationTestDataGeneratorManager evaluationTestDataGeneratorManager;

    @EJB
    CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);

    @EJB
    RealEstateShareManager realEstateShareManager = EJBHelper.getInstance().getEjb(RealEstateShareManager.class);

    /**
     * Supplies the technical key sets that functionalUnitMatching compares.
     */
    @EJB
    EvaluationRequestManager evaluationRequestManager;

    /**
     * Grab all asset entries of given functional unit.
     *
     * @param functionalUnit
     *            functional unit to grab entries for
     * @return entries
     */
    public Collection<CollateralAssetItem> getAssetItems(FunctionalUnit functionalUnit) {
        Assert.notNull(functionalUnit, "Functional Unit is required!");
        // Works from the ID, so the unit is reloaded in the current persistence context rather
        // than read from the passed instance.
        return getAssetItems(functionalUnit.getId());
    }

    public Collection<CollateralAssetItem> getAssetItems(Long functionalUnitId) {
        Assert.notNull(functionalUnitId, "Functional Unit Id is required!");
        FunctionalUnit functionalUnit = find(FunctionalUnit.class, functionalUnitId);
        // Returns what getAssetItems yields on the unit loaded by ID; every kind of asset item is
        // included, not only real estate ones.
        return functionalUnit.getAssetItems();
    }

    /**
     * Grab real estate IDs of usable real estate asset items attached to given functional unit.
     *
     * @param functionalUnit
     *            to grab entries for
     * @return real estate IDs
     */
    public Collection<String> getRealEstatesItemsTechnikalKeys(FunctionalUnit functionalUnit) {
        Assert.notNull(functionalUnit, "Functional Unit is required!");
        // The values come from a HashMap keyed by item ID, so their order is not defined. An item
        // is skipped when it is unusable or has no real estate ID. A real estate ID shared by two
        // items appears twice.
        return Lists.newArrayList(getRealEstatesItemsKeys(functionalUnit.getId()).values());
    }

    @Override
    public Collection<String> getRealEstatesItemsTechnikalKeys(PropertyCertificate propertyCertificate) {
        Assert.notNull(propertyCertificate, "PropertyCertificate is required!");
        // Reloads the certificate by ID so its lazy collections can be read. The second assertion
        // catches a certificate that no longer exists.
        propertyCertificate = find(PropertyCertificate.class, propertyCertificate.getId());
        Assert.notNull(propertyCertificate, "PropertyCertificate is required!");
        // The certificate must belong to a functional unit, although the keys come only from the
        // certificate's own real estate asset items.
        FunctionalUnit functionalUnit = propertyCertificate.getFunctionalUnit();
        Assert.notNull(functionalUnit, "Functional Unit is required!");
        return Lists.newArrayList(getRealEstatesItemsKeys(propertyCertificate.getRealEstateAssetItems()).values());
    }

    private Map<Long, String> getRealEstatesItemsKeys(Long functionalUnitId) {
        Assert.notNull(functionalUnitId, "Functional Unit Id is required!");
        FunctionalUnit functionalUnit = find(FunctionalUnit.class, functionalUnitId);
        return getRealEstatesItemsKeys(functionalUnit.getAssetItems());
    }

    /**
     * Maps item ID to real estate ID for usable items that have a real estate ID. For example, two
     * unsaved items and a saved item with ID 40 give the keys -1, -2 and 40, so unsaved items
     * never overwrite each other in the map.
     */
    private Map<Long, String> getRealEstatesItemsKeys(Set<? extends CollateralAssetItem> items) {
        Map<Long, String> result = Maps.newHashMap();
        // unsaved items get negative temporary keys
        Long techId = 0L;
        for (CollateralAssetItem assetItem : items) {
            if (!isUsableRealEstateItem(assetItem)) {
                continue;
            }
            RealEstateAssetItem item = (RealEstateAssetItem) assetItem;
            if (null != item.getRealEstateID()) {
                result.put(item.getId() == null ? --techId : item.getId(), item.getRealEstateID());
            }
        }
        return result;
    }

    /**
     * Any real estate asset item counts except non-existent buildings, non-existent building units
     * and planned lots; a null item fails the instanceof tests.
     */
    private boolean isUsableRealEstateItem(CollateralAssetItem assetItem) {
        return assetItem != null && assetItem instanceof RealEstateAssetItem && !(assetItem instanceof NonExistentBuildingREAI) && !(assetItem instanceof NonExistentBuildingUnitREAI)
                 && !(assetItem instanceof PlannedLot);
    }

    /**
     * Builds the union of getCrossCollaterals over the unit's asset items. The LinkedHashSet drops
     * units found through several items and keeps the order in which they were first found.
     */
    public Collection<FunctionalUnit> getAllCrossCollaterals(Long functionalUnitId) {
        final Collection<CollateralAssetItem> assetItems = getAssetItems(functionalUnitId);
        Set<FunctionalUnit> allCollaterals = new LinkedHashSet<FunctionalUnit>();
        for (CollateralAssetItem assetItem : assetItems) {
            RealEstateAssetItem realEstateAssetItem = ((RealEstateAssetItem) assetItem);
            allCollaterals.addAll(getCrossCollaterals(realEstateAssetItem.getId()));
        }

        return allCollaterals;
    }

    /**
     * Finds the other functional units holding an item with the same real estate ID as the given
     * item. It returns an empty list when the ID is null or the item is not found, and null when
     * the item has no asset. Units whose asset ID is "TEMP_FU" are left out, as is the item's own
     * unit.
     */
    public Collection<FunctionalUnit> getCrossCollaterals(Long realEstateAssetItemId) {
        List<FunctionalUnit> fus = new ArrayList<FunctionalUnit>();
        if (realEstateAssetItemId != null) {
            RealEstateAssetItem loadedRealEstateAssetItem = find(RealEstateAssetItem.class, realEstateAssetItemId);
            if (loadedRealEstateAssetItem != null) {
                // Fetch-joins the asset items, collateral type settings and actual valuation of
                // each unit, so callers can read them without further loading; distinct removes
                // the rows the fetch joins repeat.
                String jpql = "select distinct fu from RealEstateAssetItem reasset left join reasset.asset fu left join fetch fu.assetItems items left join fetch fu.collateralTypeSettings left join fetch fu.actualValuation where reasset.realEstateID = ?";
                List<CollateralAsset> cols = runJPQLQuery(jpql, CollateralAsset.class, new Object[] { loadedRealEstateAssetItem.getRealEstateID() });

                FunctionalUnit directFU = null;
                if (loadedRealEstateAssetItem.getAsset() != null) {
                    directFU = find(FunctionalUnit.class, loadedRealEstateAssetItem.getAsset().getId());
                }

                // Returns null here rather than an empty list, so callers can tell "item has no
                // unit" apart from "no other units share the real estate".
                if (directFU == null) {
                    return null;
                }

                for (CollateralAsset col : cols) {
                    if (col instanceof FunctionalUnit) {
                        FunctionalUnit fu = (FunctionalUnit) col;
                        if (!directFU.getId().equals(fu.getId()) && !"TEMP_FU".equals(fu.getAssetId())) {
                            fus.add(fu);
                        }
                    }
                }
            }
        }
        return fus;
    }

    /**
     * Works like getCrossCollaterals, but returns the matching asset items instead of their units.
     */
    public Collection<RealEstateAssetItem> getRealEstateAssetItemsByRealEstateId(Long realEstateAssetItemId) {
        List<RealEstateAssetItem> result = new ArrayList<RealEstateAssetItem>();
        if (realEstateAssetItemId != null) {
            RealEstateAssetItem loadedRealEstateAssetItem = find(RealEstateAssetItem.class, realEstateAssetItemId);
            if (loadedRealEstateAssetItem != null) {
                // Items attached to a functional unit whose state is "released" are excluded.
                // Because the filter compares fu.state, rows where the left join finds no asset
                // also fail the condition and drop out.
                String jpql = "select distinct reassetItem from RealEstateAssetItem reassetItem left join fetch reassetItem.asset fu where reassetItem.realEstateID = ? and fu.state != ?";
                List<RealEstateAssetItem> items = runJPQLQuery(jpql, RealEstateAssetItem.class, new Object[] { loadedRealEstateAssetItem.getRealEstateID(), "released" });

                FunctionalUnit directFU = null;
                if (loadedRealEstateAssetItem.getAsset() != null) {
                    directFU = find(FunctionalUnit.class, loadedRealEstateAssetItem.getAsset().getId());
                }

                if (directFU == null) {
                    return null;
                }

                for (RealEstateAssetItem item : items) {
                    if (item.getAsset() instanceof FunctionalUnit) {
                        FunctionalUnit fu = (FunctionalUnit) item.getAsset();
                        if (!directFU.getId().equals(fu.getId()) && !"TEMP_FU".equals(fu.getAssetId())) {
                            result.add(item);
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean hasCrossCollateral(RealEstateAssetItem item) {
        // Groups all items with this real estate ID by pledge share and pledger partner cluid. A
        // group with more than one row means the same real estate is pledged more than once with
        // the same share to the same partner, and any such group makes the result true.
        String jpql = "select count(reasset.realEstateID) from RealEstateAssetItem reasset left join reasset.realEstatePledgers pledger left join pledger.partner partner where reasset.realEstateID = ? group by reasset.realEstateID, pledger.pledgeShare, partner.cluid having count(reasset.realEstateID) > 1";
        List<Long> count = runJPQLQuery(jpql, new Object[] { item.getRealEstateID() });
        return CollectionUtils.isNotEmpty(count);
    }

    public boolean hasSamePledgers(RealEstateAssetItem item1, RealEstateAssetItem item2) {
        // Each list holds realEstateID + pledgeShare + cluid strings in a fixed order. List
        // equality therefore needs the same entries with the same counts, whatever order the
        // pledgers were stored in.
        Collection<String> pledgers1 = getDistinctRealEstateItemsWithPledger(item1);
        Collection<String> pledgers2 = getDistinctRealEstateItemsWithPledger(item2);
        if (pledgers1.equals(pledgers2)) {
            return true;
        }
        return false;
    }

    @Override
    public void deleteRealEstateAssetItems(Set<RealEstateAssetItem> reais) {
        // A null or empty set does nothing. Otherwise one aggregate history record covers the
        // whole set, and each item is then removed without writing its own history.
        if (CollectionUtils.isEmpty(reais)) {
            return;
        }
        createCollateralAssetHistoryItem(reais, TransitionsForHistory.DELETE);
        reais.forEach(reai -> {
            removeRealEstateItem(reai, false);
        });
    }

    /**
     * Remove all given RealEstateItems
     *
     * @param functionalUnit
     *            to whose remove RealEstateItems
     */
    @Override
    public void removeRealEstateItems(FunctionalUnit functionalUnit) {
        if (CollectionUtils.isNotEmpty(functionalUnit.getAssetItems())) {
            // Works on a copy because removeRealEstateItem removes each item from the unit's asset
            // item collection while the loop runs.
            Set<CollateralAssetItem> items = Sets.newHashSet(functionalUnit.getAssetItems());
            FlushModeType flushModeType = getEntityManager().getFlushMode();
            try {
                // COMMIT flush mode keeps the queries issued inside removeRealEstateItem from
                // auto-flushing half-detached entities in the middle of the loop. The finally
                // block restores the caller's mode, and the pending changes are then flushed in
                // one go.
                getEntityManager().setFlushMode(FlushModeType.COMMIT);
                for (CollateralAssetItem item : items) {
                    // Only real estate items whose asset is this unit are removed; other asset
                    // items stay in place.
                    if (item instanceof RealEstateAssetItem && functionalUnit.equals(item.getAsset())) {
                        removeRealEstateItem((RealEstateAssetItem) item, true);
                    }
                }
            } finally {
                getEntityManager().setFlushMode(flushModeType);
            }
            getEntityManager().flush();
        }
        // Runs even when the unit had no items, and deletes every relationship row with a missing
        // end, not only those of this unit. As a bulk JPQL statement it bypasses the persistence
        // context, so relationship entities already loaded are not updated.
        getEntityManager().createQuery("DELETE FROM RealEstateRelationshipREAI reai WHERE reai.realEstateFrom IS NULL OR reai.realEstateTo IS NULL").executeUpdate();
    }

    /**
     * Unlink printout containers from the pledgers of given RealEstateItem and record its deletion in history.
     *
     * @param item
     *            real estate item , which we want to remove
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void removeRealEstateItemInNewTransaction(RealEstateAssetItem item) {
        // With REQUIRES_NEW this runs and commits in its own transaction, apart from the caller's.
        // Unlike removeRealEstateItem it does not detach the item from its unit or certificate; it
        // only unlinks containers and writes history.
        RealEstateAssetItem realEstateAssetItem = find(RealEstateAssetItem.class, item.getId());
        // also delete LinkedContainer/RealEstatePledger link
        if (CollectionUtils.isNotEmpty(realEstateAssetItem.getRealEstatePledgers())) {
            for (RealEstatePledger pledger : realEstateAssetItem.getRealEstatePledgers()) {
                if (CollectionUtils.isNotEmpty(pledger.getContainers())) {
                    // The container set is copied, and each container drops the pledger and is
                    // saved before the pledger's own container collection is cleared, so both
                    // sides of the link end up empty.
                    Set<PrnRealEstatePledgeContainer> containers = Sets.newHashSet(pledger.getContainers());
                    for (PrnRealEstatePledgeContainer prepc : containers) {
                        if (CollectionUtils.isNotEmpty(prepc.getPrnRealEstatePledgerLinks())) {
                            prepc.getPrnRealEstatePledgerLinks().remove(pledger);
                            save(prepc, MethodExecutionContextTreadLocal.get());
                        }
                    }
                    pledger.getContainers().clear();
                    save(pledger, MethodExecutionContextTreadLocal.get());
                }
            }
        }
        createCollateralAssetHistoryItem(realEstateAssetItem, TransitionsForHistory.DELETE);
    }

    @Override
    public void removeRealEstateItem(RealEstateAssetItem item, boolean createHistory) {
        // Keeps collateral providers and uses the non-cadastre path.
        removeRealEstateItem(item, createHistory, false, false);
    }

    /**
     * Remove RealEstateItem
     *
     * @param item
     *            real estate item , which we want to remove
     */
    @Override
    public void removeRealEstateItem(RealEstateAssetItem item, boolean createHistory, boolean removeCollateralProvider, boolean isRefreshFromCadastre) {
        // Null or unsaved items are ignored silently; an item without an ID has nothing stored to
        // unlink.
        if (null == item) {
            return;
        }
        if (null == item.getId()) {
            return;
        }

        logger.debug("Delete RealEstateAssetItem: " + item);
        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
        // Reloads the item so that the changes below apply to the managed instance, not to the
        // caller's possibly detached copy.
        RealEstateAssetItem realEstateAssetItem = find(RealEstateAssetItem.class, item.getId());
        // Relationships are removed before the history record is written and before the asset and
        // certificate links are cut.
        collateralAssetItemManager.removeRealEstateAssetItemRelationships(realEstateAssetItem, context);
        if (createHistory) {
            createCollateralAssetHistoryItem(realEstateAssetItem, TransitionsForHistory.DELETE);
        }
        // Both sides of the item-to-unit link are cleared and the unit is saved, so the unit's
        // asset item collection no longer holds the item.
        CollateralAsset functionalUnit = realEstateAssetItem.getAsset();
        if (functionalUnit != null) {
            functionalUnit.getAssetItems().remove(realEstateAssetItem);
            realEstateAssetItem.setAsset(null);
            save(functionalUnit, context);
        }

        PropertyCertificate propertyCertificate = realEstateAssetItem.getPropertyCertificate();
        if (propertyCertificate != null) {
            if (null != propertyCertificate.getRealEstateAssetItems() && propertyCertificate.getRealEstateAssetItems().contains(realEstateAssetItem)) {
                propertyCertificate.getRealEstateAssetItems().remove(realEstateAssetItem);
                save(propertyCertificate, context);
            }
        }
        // Cleared even when the certificate's collection did not list the item.
        realEstateAssetItem.setPropertyCertificate(null);

        // Merges in the pledgers found by query on the item, so pledgers that point at the item
        // but are missing from its collection are unlinked too. The item is saved before the
        // pledgers are processed.
        realEstateAssetItem.getRealEstatePledgers().addAll(fetchRealEstatePledgerForREAI(realEstateAssetItem));
        save(realEstateAssetItem, context);
        if (CollectionUtils.isNotEmpty(realEstateAssetItem.getRealEstatePledgers())) {
            for (RealEstatePledger pledger : realEstateAssetItem.getRealEstatePledgers()) {
                RealEstateShare cadastreREShare = pledger.getCadastreREShare();
                if (null != cadastreREShare) {
                    pledger.setCadastreREShare(null);
                    cadastreREShare.getRealEstatePledgers().remove(pledger);
                    save(pledger, context);
                    save(cadastreREShare, context);
                }
                // The provider set is copied so changes to the pledger's partner role collection
                // cannot disturb the loop. On a cadastre refresh each provider is terminated
                // through PartnerRoleManager. Otherwise, when removeCollateralProvider is set, it
                // is fully detached without history. In every case its original partner role is
                // cleared and it is saved.
                if (!CollectionUtils.isEmpty(pledger.getPartnerRole())) {
                    Set<CollateralProvider> removableProviders = new HashSet<CollateralProvider>();
                    removableProviders.addAll(pledger.getPartnerRole());
                    for (CollateralProvider provider : removableProviders) {
                        if (isRefreshFromCadastre) {
                            EJBHelper.getInstance().getEjb(PartnerRoleManager.class).terminate(provider, context);
                        } else if (removeCollateralProvider) {
                            removeCollateralProvider(provider, false);
                        }
                        provider.setOriginalPartnerRole(null);
                        save(provider, context);
                    }
                    pledger.getPartnerRole().clear();
                    save(pledger, context);
                }

                // Cuts the link between pledger and functional unit from both sides and saves
                // both.
                FunctionalUnit pledgerFunctionalUnit = pledger.getFunctionalUnit();
                if (null != pledgerFunctionalUnit && null != pledgerFunctionalUnit.getRealEstatePledgers()) {
                    pledgerFunctionalUnit.getRealEstatePledgers().remove(pledger);
                    pledger.setFunctionalUnit(null);
                    save(pledger, context);
                    save(pledgerFunctionalUnit, context);
                }

                // also delete LinkedContainer/RealEstatePledger link
                if (CollectionUtils.isNotEmpty(pledger.getContainers())) {
                    Set<PrnRealEstatePledgeContainer> containers = Sets.newHashSet(pledger.getContainers());
                    for (PrnRealEstatePledgeContainer prepc : containers) {
                        if (CollectionUtils.isNotEmpty(prepc.getPrnRealEstatePledgerLinks())) {
                            prepc.getPrnRealEstatePledgerLinks().remove(pledger);
                            save(prepc, context);
                        }
                    }
                    pledger.getContainers().clear();
                    save(pledger, context);
                }
            }
            // Runs after all pledgers have been unlinked from shares, units and containers. It
            // works on a copy, cuts each pledger's link back to the item and then empties the
            // item's collection.
            Set<RealEstatePledger> pledgers = Sets.newHashSet(realEstateAssetItem.getRealEstatePledgers());
            for (RealEstatePledger realEstatePledger : pledgers) {
                realEstatePledger.setRealEstateAssetItem(null);
                save(realEstatePledger, context);
            }
            realEstateAssetItem.getRealEstatePledgers().clear();
        }
    }

    /**
     * Writes one history record for the whole set. The first element returned by the iterator
     * supplies the entity, target entity and target ID, so for an unordered set which element that
     * is stays undefined. The description lists every item, for example "12: Flat A, 15: Garage".
     */
    private void createCollateralAssetHistoryItem(Set<? extends CollateralAssetHistoryItem> items, TransitionsForHistory transition) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        CollateralAssetHistory history = new CollateralAssetHistory();
        EntityUtil.setBaseFields(history);
        CollateralAssetHistoryItem mainItem = items.iterator().next();
        history.setEntity(mainItem.getAsset());
        history.setTransition(transition.getText());
        history.setTargetEntity(mainItem.getBusinessEntityDescriptorId());
        history.setTargetId(mainItem.getId());
        // The source entity is fixed, so every record written here names FunctionalUnit as its
        // source, whatever the item type.
        history.setSourceEntity("cscollateral/FunctionalUnit");
        history.setTargetDescription(items.stream().map(item -> String.format("%d: %s", item.getId(), item.getDescription())).collect(Collectors.joining(", ")));
        save(history, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Variant for one item: the same fields are set, and the item's own description is used as the
     * target description.
     */
    private void createCollateralAssetHistoryItem(CollateralAssetHistoryItem item, TransitionsForHistory transition) {
        CollateralAssetHistory history = new CollateralAssetHistory();
        EntityUtil.setBaseFields(history);
        history.setEntity(item.getAsset());
        history.setTransition(transition.getText());
        history.setTargetEntity(item.getBusinessEntityDescriptorId());
        history.setTargetId(item.getId());
        history.setSourceEntity("cscollateral/FunctionalUnit");
        history.setTargetDescription(item.getDescription());
        save(history, MethodExecutionContextTreadLocal.get());
    }

    @Override
    public void deleteCollateralProviders(Set<CollateralProvider> collateralProviders) {
        // Does nothing for a null or empty set. Otherwise one aggregate history record is written
        // first, then each provider is detached without its own record.
        if (CollectionUtils.isEmpty(collateralProviders)) {
            return;
        }
        createCollateralAssetHistoryItem(collateralProviders, TransitionsForHistory.DELETE);
        collateralProviders.forEach(cp -> {
            removeCollateralProvider(cp, false);
        });
    }

    @Override
    public void removeCollateralProvider(CollateralProvider collateralProvider, boolean createHistroy) {
        if (collateralProvider == null) {
            return;
        }
        if (createHistroy) {
            createCollateralAssetHistoryItem(collateralProvider, TransitionsForHistory.DELETE);
        }
        // Removing the provider from the collateral's collection keeps both sides of the
        // association consistent before the back reference is nulled.
        if (collateralProvider.getCollateral() != null && collateralProvider.getCollateral().getCollateralProviders() != null) {
            collateralProvider.getCollateral().getCollateralProviders().remove(collateralProvider);
        }
        collateralProvider.setCollateral(null);

        if (collateralProvider.getOriginalPartnerRole() != null && collateralProvider.getOriginalPartnerRole().getPartnerRole() != null) {
            collateralProvider.getOriginalPartnerRole().getPartnerRole().remove(collateralProvider);
        }
        collateralProvider.setOriginalPartnerRole(null);
        collateralProvider.getPartnerRole().clear();

        collateralProvider.setPartner(null);
        collateralProvider.setSjmPartner(null);
    }

    @Override
    public void deleteRealEstatePledgers(Set<RealEstatePledger> pledgers) {
        // Only null is checked here; an empty set makes both the history helper and
        // removeRealEstatePledgers return at once.
        if (pledgers == null) {
            return;
        }
        createCollateralAssetHistoryItem(pledgers, TransitionsForHistory.DELETE);
        removeRealEstatePledgers(pledgers);
    }

    @Override
    public void removeRealEstatePledger(RealEstatePledger pledger) {
        if (pledger == null) {
            return;
        }
        // The pledger's own history record is written before it is wrapped in a set, so
        // removeRealEstatePledgers writes none.
        createCollateralAssetHistoryItem(pledger, TransitionsForHistory.DELETE);
        removeRealEstatePledgers(Sets.newHashSet(pledger));
    }

    @Override
    public void removeRealEstatePledgers(Set<RealEstatePledger> pledgers) {
        if (CollectionUtils.isEmpty(pledgers)) {
            return;
        }
        Set<RealEstatePledger> localPledgers = Sets.newHashSet(pledgers);
        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
        for (RealEstatePledger pledger : localPledgers) {
            RealEstateShare cadastreREShare = pledger.getCadastreREShare();
            if (null != cadastreREShare) {
                pledger.setCadastreREShare(null);
                cadastreREShare.getRealEstatePledgers().remove(pledger);
                save(pledger, context);
                save(cadastreREShare, context);
            }
            FunctionalUnit functionalUnit = pledger.getFunctionalUnit();
            if (null != functionalUnit && null != functionalUnit.getRealEstatePledgers()) {
                functionalUnit.getRealEstatePledgers().remove(pledger);
                pledger.setFunctionalUnit(null);
                save(pledger, context);
                save(functionalUnit, context);
            }
            // also delete LinkedContainer/RealEstatePledger link
            if (CollectionUtils.isNotEmpty(pledger.getContainers())) {
                Set<PrnRealEstatePledgeContainer> containers = Sets.newHashSet(pledger.getContainers());
                for (PrnRealEstatePledgeContainer prepc : containers) {
                    if (CollectionUtils.isNotEmpty(prepc.getPrnRealEstatePledgerLinks())) {
                        prepc.getPrnRealEstatePledgerLinks().remove(pledger);
                        save(prepc, context);
                    }
                }
                pledger.getContainers().clear();
                save(pledger, context);
            }
        }
        for (RealEstatePledger realEstatePledger : localPledgers) {
            realEstatePledger.setRealEstateAssetItem(null);
            save(realEstatePledger, context);
            if (realEstatePledger.getPartnerRole() != null) {
                for (CollateralProvider provider : realEstatePledger.getPartnerRole()) {
                    // Each provider leaves its collateral's provider collection and the collateral
                    // is saved; the provider's own reference to the collateral is left as it is.
                    provider.getCollateral().getCollateralProviders().remove(provider);
                    save(provider.getCollateral(), context);
                }
                // The pledger's partner role collection is cleared only after the loop over it has
                // finished.
                realEstatePledger.getPartnerRole().clear();
            }
        }
    }

    @Override
    public FunctionalUnit getFunctionalUnitForPC(Long propertyCertificateId) {
        // An inner join, so only a certificate that has a functional unit can yield a result.
        String jpql = "select fu from PropertyCertificate pc inner join pc.functionalUnit fu where pc.id = ?";

        return runJPQLQueryWithSingleResult(jpql, FunctionalUnit.class, new Object[] { propertyCertificateId });
    }

    @Override
    public FunctionalUnit getFunctionalUnitForREAsset(Long reAssetId) {
        // Finds the unit whose asset item collection contains the item with the given ID.
        String jpql = "select fu from FunctionalUnit fu inner join fu.assetItems item where item.id = ?";

        return runJPQLQueryWithSingleResult(jpql, FunctionalUnit.class, new Object[] { reAssetId });
    }

    public List<RealEstatePledger> getPledgers(Long functionalUnitId) {
        // The fetch joins load the item, unit, share with both owners, partner and sjm partner in
        // one query. distinct collapses the rows that the joins repeat.
        String jpql = "select distinct pledger from FunctionalUnit fu  inner join fu.realEstatePledgers pledger  left join fetch pledger.realEstateAssetItem  "
                + " left join fetch pledger.functionalUnit  left join fetch pledger.cadastreREShare share  left join fetch share.shareOwner1  left join fetch share.shareOwner2  left join fetch pledger.partner  left join fetch pledger.sjmPartner "
                + " where fu.id = ? ";

        return runJPQLQuery(jpql, RealEstatePledger.class, new Object[] { functionalUnitId });
    }

    @Override
    public List<RealEstatePledger> getPledgers(Long functionalUnitId, String pledgerState) {
        // Same loading as getPledgers(Long) but limited to one pledger state, and the share's
        // owners are not fetched.
        String jpql = "select distinct pledger from FunctionalUnit fu  inner join fu.realEstatePledgers pledger  left join fetch pledger.realEstateAssetItem  "
                + " left join fetch pledger.functionalUnit  left join fetch pledger.cadastreREShare  left join fetch pledger.partner  left join fetch pledger.sjmPartner "
                + " where fu.id = ? and pledger.state = ?";

        return runJPQLQuery(jpql, RealEstatePledger.class, new Object[] { functionalUnitId, pledgerState });
    }

    public FunctionalUnit findFunctionalUnit(Long functionalUnitId) {
        // Loads the unit with valuations, asset items and pledgers in one query, so these
        // collections are usable after the transaction ends.
        return runJPQLQueryWithSingleResult("select distinct fu from FunctionalUnit fu left join fetch fu.valuations left join fetch fu.assetItems left join fetch fu.realEstatePledgers where fu.id = ?",
                FunctionalUnit.class, new Object[] { functionalUnitId });
    }

    @Override
    public FunctionalUnit findFunctionalUnitWithPledgers(FunctionalUnit functionalUnit) {
        // The query binds the entity itself as parameter, so the unit's identity is compared, and
        // the pledgers and their items are fetch-joined.
        String jpql = "select fu from FunctionalUnit fu  left join fetch fu.realEstatePledgers pledger  left join fetch pledger.realEstateAssetItem   where fu = ? ";

        return runJPQLQueryWithSingleResult(jpql, FunctionalUnit.class, new Object[] { functionalUnit });
    }

    @Override
    public FunctionalUnit findFunctionalUnitWithPC(Long functionalUnitId) {
        // Each size() call forces a lazy collection to load while the persistence context is open.
        // This covers collaterals, asset items, pledgers, property certificates and the real
        // estates of each certificate.
        FunctionalUnit functionalUnit = runJPQLQueryWithSingleResult("select distinct fu from FunctionalUnit fu where fu.id = ?", FunctionalUnit.class, new Object[] { functionalUnitId });
        functionalUnit.getCollaterals().size();
        functionalUnit.getAssetItems().size();
        functionalUnit.getRealEstatePledgers().size();
        functionalUnit.getPropertyCertificates().size();
        for (PropertyCertificate pc : functionalUnit.getPropertyCertificates()) {
            pc.getRealEstates().size();
        }
        return functionalUnit;
    }

    public FunctionalUnit findFunctionalUnitForDuplicityCheck(Long functionalUnitId) {
        // A lighter load than findFunctionalUnit, with only the asset items and pledgers the
        // duplicity check reads.
        return runJPQLQueryWithSingleResult("select distinct fu from FunctionalUnit fu left join fetch fu.assetItems left join fetch fu.realEstatePledgers where fu.id = ?", FunctionalUnit.class,
                new Object[] { functionalUnitId });
    }

    public FunctionalUnitSharedItemsImp loadFunctionalUnitSharedItemsImp(Long functionalUnitSharedItemsImpId) {
        // Fetches both unit ends of the impact record along with it.
        String jpql = "select impact from FunctionalUnitSharedItemsImp impact left join fetch impact.functionalUnit left join fetch impact.impactFrom where impact.id = ? ";
        return runJPQLQueryWithSingleResult(jpql, FunctionalUnitSharedItemsImp.class, new Object[] { functionalUnitSharedItemsImpId });
    }

    /**
     * Returns a fresh set of the impacts in the unit's impactedFUs. The set is empty when the unit
     * is not found or has no impact set. Each impact's units and their collateral type settings
     * are touched before return.
     */
    public Set<FunctionalUnitSharedItemsImp> getFUImpactsTo(Long functionalUnitId) {
        Set<FunctionalUnitSharedItemsImp> result = Sets.newHashSet();

        FunctionalUnit fu = find(FunctionalUnit.class, functionalUnitId);
        if (fu != null) {

            Set<FunctionalUnitSharedItemsImp> impacts = fu.getImpactedFUs();
            if (impacts != null) {
                for (FunctionalUnitSharedItemsImp impact : impacts) {
                    // touch the associations so they get loaded
                    impact.setFunctionalUnit(impact.getFunctionalUnit());
                    impact.getFunctionalUnit().setCollateralTypeSettings(impact.getFunctionalUnit().getCollateralTypeSettings());
                    impact.setImpactFrom(impact.getImpactFrom());
                    impact.getImpactFrom().setCollateralTypeSettings(impact.getImpactFrom().getCollateralTypeSettings());
                }
                result.addAll(impacts);
            }
        }
        return result;
    }

    /**
     * Mirror of getFUImpactsTo, reading the unit's hasSharedItemsWith collection instead of
     * impactedFUs.
     */
    public Set<FunctionalUnitSharedItemsImp> getFUImpactsFrom(Long functionalUnitId) {
        Set<FunctionalUnitSharedItemsImp> result = Sets.newHashSet();

        FunctionalUnit fu = find(FunctionalUnit.class, functionalUnitId);
        if (fu != null) {
            Set<FunctionalUnitSharedItemsImp> impacts = fu.getHasSharedItemsWith();
            if (impacts != null) {
                for (FunctionalUnitSharedItemsImp impact : impacts) {
                    // touch the associations so they get loaded
                    impact.setFunctionalUnit(impact.getFunctionalUnit());
                    impact.getFunctionalUnit().setCollateralTypeSettings(impact.getFunctionalUnit().getCollateralTypeSettings());
                    impact.setImpactFrom(impact.getImpactFrom());
                    impact.getImpactFrom().setCollateralTypeSettings(impact.getImpactFrom().getCollateralTypeSettings());
                }
                result.addAll(impacts);
            }
        }
        return result;
    }

    @Override
    public ValidationException functionalUnitDuplicityValidation(CollateralAssetItem item, MethodExecutionContext executionContext) {
        // Returns null, meaning no problem, when there is no item, the item has no asset or the
        // asset is unsaved.
        if (null == item || null == item.getAsset() || null == item.getAsset().getId()) {
            return null;
        }
        FunctionalUnit fu = find(FunctionalUnit.class, item.getAsset().getId());
        if (!Hibernate.isInitialized(item.getAsset())) {
            fu = find(FunctionalUnit.class, item.getAsset().getId());
        }
        if (null != fu) {
            // Delegates to the unit-level check, which also honors an already accepted warning.
            return functionalUnitDuplicityValidation(fu, executionContext);
        }
        return null;
    }

    /**
     * Finds other units holding exactly the same real estate IDs. For each real estate item of the
     * unit it queries the units with an item of that ID, checks each such unit only once and
     * compares the sorted ID lists. For example, a unit with A and B matches a unit with B and A,
     * but not one with A, B and C.
     */
    private Set<FunctionalUnit> functionalUnitDuplicityCheckForAssetItems(final FunctionalUnit fu) {
        Set<FunctionalUnit> matchedItems = Sets.newHashSet();
        if (null == fu) {
            return matchedItems;
        }

        // Works on a copy of the asset items, treating a null collection as empty.
        Set<CollateralAssetItem> assetItems = fu.getAssetItems() == null ? Sets.newHashSet() : Sets.newHashSet(fu.getAssetItems());
        List<String> fuTechnikalKeySet = Lists.newArrayList(getRealEstatesItemsKeys(assetItems).values());
        Collections.sort(fuTechnikalKeySet);

        List<Long> checkedAssets = new ArrayList<Long>();
        for (CollateralAssetItem item : assetItems) {
            if (item instanceof RealEstateAssetItem && ((RealEstateAssetItem) item).getRealEstateID() != null) {
                List<Long> assets = new ArrayList<Long>();
                // COMMIT flush mode stops the query from flushing pending changes of the unit
                // under check. The finally block restores the previous mode.
                FlushModeType flushModeType = getEntityManager().getFlushMode();
                try {
                    getEntityManager().setFlushMode(FlushModeType.COMMIT);
                    // Units with the same asset ID as the checked unit, including the unit itself,
                    // are left out of the candidates.
                    assets = runJPQLQuery("select distinct f.id from FunctionalUnit f left join f.assetItems item where item.realEstateID = ? and f.assetId != ?",
                            new Object[] { ((RealEstateAssetItem) item).getRealEstateID(), fu.getAssetId() });
                } finally {
                    getEntityManager().setFlushMode(flushModeType);
                }
            for (Long functionalUnitId : assets) {
                if (checkedAssets.contains(functionalUnitId)) {
                    continue;
                }
                checkedAssets.add(functionalUnitId);

                FunctionalUnit functionalUnit = find(FunctionalUnit.class, functionalUnitId);

                List<String> functionalUnitTechnikalKeySet = Lists.newArrayList(getRealEstatesItemsKeys(functionalUnit.getAssetItems()).values());
                Collections.sort(functionalUnitTechnikalKeySet);

                if (fuTechnikalKeySet.equals(functionalUnitTechnikalKeySet)) {
                    matchedItems.add(functionalUnit);
                }
            }
            }
        }

        return matchedItems;
    }

    /**
     * A candidate counts when its map of real estate ID to sorted pledger descriptions equals that
     * of the unit. With firstMatch set, the search stops at the first hit.
     */
    private Set<FunctionalUnit> functionalUnitDuplicityCheckForPledgers(final Collection<FunctionalUnit> matchedFu, final FunctionalUnit fu, boolean firstMatch) {
        Set<FunctionalUnit> matchedItems = Sets.newHashSet();
        if ((fu != null) && (!CollectionUtils.isEmpty(matchedFu))) {
            Map<String, List<String>> fuPledgerDescription = getAssetItemsPledgersDescription(fu);
            for (FunctionalUnit functionalUnit : matchedFu) {
                Map<String, List<String>> matchingPledStringListMap = getAssetItemsPledgersDescription(functionalUnit);
                if (fuPledgerDescription.equals(matchingPledStringListMap)) {
                    matchedItems.add(functionalUnit);
                    if (firstMatch) {
                        return matchedItems;
                    }
                }
            }
        }
        return matchedItems;
    }

    /**
     * Maps each real estate ID to the sorted descriptions of its non-deleted pledgers. Items
     * sharing a real estate ID share one list: two items with ID X and pledgers "B", "A" and "C"
     * give X → [A, B, C].
     */
    private Map<String, List<String>> getAssetItemsPledgersDescription(final FunctionalUnit fu) {
        Map<String, List<String>> map = Maps.newHashMap();
        for (CollateralAssetItem item : fu.getAssetItems()) {
            if (item instanceof RealEstateAssetItem && !Hibernate.isInitialized(((RealEstateAssetItem) item).getRealEstatePledgers())) {
                // An item whose pledger collection is not initialized is replaced by its merged
                // managed copy, so the collection can be read.
                item = merge(item);
            }
            if (item instanceof RealEstateAssetItem && !StringUtils.isEmpty(((RealEstateAssetItem) item).getRealEstateID()) && !CollectionUtils.isEmpty(((RealEstateAssetItem) item).getRealEstatePledgers())) {
                RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) item;
                List<String> descriptionList;
                if (!map.containsKey(realEstateAssetItem.getRealEstateID())) {
                    descriptionList = new ArrayList<String>();
                    map.put(realEstateAssetItem.getRealEstateID(), descriptionList);
                } else {
                    descriptionList = map.get(realEstateAssetItem.getRealEstateID());
                }
                if (getEntityManager().contains(realEstateAssetItem)) {
                    // Pending changes are flushed before the refresh reloads the item from the
                    // database, so descriptions reflect stored pledgers without losing changes.
                    getEntityManager().flush();
                    getEntityManager().refresh(realEstateAssetItem);
                }

                for (RealEstatePledger pledger : realEstateAssetItem.getRealEstatePledgers()) {
                    // BooleanUtils.isNotTrue counts a null deleted flag as not deleted.
                    if (!StringUtils.isEmpty(pledger.getPledgerDescription()) && BooleanUtils.isNotTrue(pledger.isDeleted())) {
                        descriptionList.add(pledger.getPledgerDescription());
                    }
                }
            }
        }
        // Sorting makes map equality independent of the order in which pledgers were loaded.
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            Collections.sort(entry.getValue());
        }
        return map;
    }

    @Override
    public ValidationException functionalUnitDuplicityValidation(FunctionalUnit fu, MethodExecutionContext executionContext) {
        // An already accepted "cscollateral/fuexist_parm" warning skips the whole check, including
        // its queries.
        if (executionContext.getTransitionExecutionContext() != null && executionContext.isWarningAccepted("cscollateral/fuexist_parm")) {
            return null;
        }

        Set<FunctionalUnit> functionalUnits = functionalUnitDuplicityCheckList(fu);
        return functionalUnitDuplicityValidation(fu, executionContext, functionalUnits);
    }

    /**
     * Turns the matches into a ValidationException under the same key, with the asset IDs joined
     * as the message argument, for example "FU-1, FU-2". It returns null when there are no matches
     * or the warning was accepted.
     */
    private ValidationException functionalUnitDuplicityValidation(FunctionalUnit fu, MethodExecutionContext executionContext, Set<FunctionalUnit> functionalUnits) {
        ValidationException result = null;
        if (!CollectionUtils.isEmpty(functionalUnits)) {
            if (executionContext.getTransitionExecutionContext() != null && executionContext.isWarningAccepted("cscollateral/fuexist_parm")) {
                result = null;
            } else {
                String assetIds = Joiner.on(", ").join(Collections2.transform(functionalUnits, new Function<FunctionalUnit, String>() {
                    @Override
                    public String apply(FunctionalUnit unit) {
                        return unit.getAssetId();
                    }
                }));
                result = new ValidationException(new ValidationResult("cscollateral/fuexist_parm", true, new Object[] { assetIds }));
            }
        }
        return result;
    }

    @Override
    public Set<FunctionalUnit> functionalUnitDuplicityCheckList(FunctionalUnit fu) {
        Set<FunctionalUnit> result = Collections.emptySet();
        if (null == fu || null == fu.getId()) {
            return result;
        }
        Set<FunctionalUnit> matchedForAssetItems = functionalUnitDuplicityCheckForAssetItems(fu);
        if (CollectionUtils.isEmpty(matchedForAssetItems)) {
            return result;
        }
        Set<FunctionalUnit> matchedForPledgers = functionalUnitDuplicityCheckForPledgers(matchedForAssetItems, fu, false);
        if (CollectionUtils.isEmpty(matchedForPledgers)) {
            return result;
        }
        result = Sets.newHashSet();
        for (FunctionalUnit matchedFunctionalUnit : matchedForPledgers) {
            if (!"TEMP_FU".equals(matchedFunctionalUnit.getAssetId())) {
                result.add(matchedFunctionalUnit);
            }
        }
        return result;
    }

    @Override
    public boolean functionalUnitMatching(FunctionalUnit colman, FunctionalUnit rev, Boolean legacy) {
        if ((null == colman) || (null == colman.getAssetItems()) || (null == rev) || (null == rev.getAssetItems())) {
            return false;
        }
        Set<String> colmanKeys = evaluationRequestManager.getTechnikalKeys(colman);
        if (colmanKeys.contains(null)) {
            return false;
        }
        Set<String> revKyes = evaluationRequestManager.getTechnikalKeys(rev);
        if (legacy) {
            Set<String> lotBuildingKeys = new HashSet<String>();

            for (CollateralAssetItem cai : rev.getAssetItems()) {
                if (cai instanceof LotREAI) {
                    Set<RealEstateRelationshipREAI> rerREAISet = ((LotREAI) cai).getRealEstateRelFrom();
                    for (RealEstateRelationshipREAI rerREAI : rerREAISet) {
                        RealEstate res = rerREAI.getRealEstateTo();
                        if (res instanceof Building) {
                            String buildingTechnicalKey = ((Building) res).getTechnicalKey();
                            if (buildingTechnicalKey != null) {
                                lotBuildingKeys.add(buildingTechnicalKey);
                                logger.debug("Building to skip technical key: " + buildingTechnicalKey);
                            }
                        }
                    }
                }
            }

            for (String str : lotBuildingKeys) {
                revKyes.remove(str);
            }
        }

        // Copies are compared so that swapping them by size does not touch the sets from
        // evaluationRequestManager.
        Set<String> forKeys = Sets.newHashSet(colmanKeys);
        Set<String> checkKeys = Sets.newHashSet(revKyes);

        // The larger set is iterated against the smaller one, so the loop returns true only when
        // both sets hold the same keys. For example, {A, B} against {A, B, C} iterates the second
        // set and fails on C.
        if (revKyes.size() > colmanKeys.size()) {
            forKeys = Sets.newHashSet(revKyes);
            checkKeys = Sets.newHashSet(colmanKeys);
        }

        for (String i : forKeys) {
            if (!checkKeys.contains(i)) {
                return false;
            }
        }
        return true;
    }

    public List<RealEstatePledger> fetchRealEstatePledgerForREAI(RealEstateAssetItem reai) {
        // Used by removeRealEstateItem to find every pledger pointing at the item, with its
        // functional unit fetched for unlinking.
        return runJPQLQuery("select pledger from RealEstatePledger pledger left join fetch pledger.functionalUnit fu where pledger.realEstateAssetItem = ?", RealEstatePledger.class,
                new Object[] { reai });
    }

    public List<RealEstatePledger> fetchRealEstatePledgerWithPartnerForREAI(RealEstateAssetItem reai) {
        return runJPQLQuery("select pledger from RealEstatePledger pledger left join fetch pledger.partner p where pledger.realEstateAssetItem = ?", RealEstatePledger.class,
                new Object[] { reai });
    }

    private List<String> getDistinctRealEstateItemsWithPledger(RealEstateAssetItem reai) {
        // Each row is realEstateID, pledgeShare and partner cluid concatenated. The order by
        // clause makes lists from different items comparable with equals.
        return runJPQLQuery(
                "select CONCAT(pledger.realEstateAssetItem.realEstateID, pledger.pledgeShare, p.cluid) from RealEstatePledger pledger left join pledger.partner p where pledger.realEstateAssetItem = ? order by pledger.realEstateAssetItem.realEstateID, pledger.pledgeShare, p.cluid",
                new Object[] { reai });

    }

    @Override
    public RealEstatePledger fetchRealEstatePledger(RealEstatePledger pledger) {
        // Copies the loaded functional unit and partner onto the passed pledger and returns that
        // same instance. If nothing is found, the pledger comes back unchanged.
        RealEstatePledger result = runJPQLQueryWithSingleResult("select p from RealEstatePledger p left join fetch p.functionalUnit fu left join fetch p.partner where p.id = ?", RealEstatePledger.class,
                new Object[] { pledger.getId() });
        if (result != null) {
            pledger.setFunctionalUnit(result.getFunctionalUnit());
            pledger.setPartner(result.getPartner());
        }
        return pledger;
    }

    @Override
    public ValidationException functionalUnitDuplicityValidation(RealEstatePledger pledger, MethodExecutionContext executionContext) {
        ValidationException result = null;
        // The pledger's unit is reloaded first, so the check runs against the stored assignment. A
        // pledger without a unit yields null.
        pledger = fetchRealEstatePledger(pledger);
        FunctionalUnit functionalUnit = pledger.getFunctionalUnit();
        if (functionalUnit != null) {
            result = functionalUnitDuplicityValidation(functionalUnit, executionContext);
        }
        return result;
    }

    public List<String> getCadastreTerritoriesForFU(Long functionalUnitId) {
        // Distinct cadastre territories of the certificates behind the unit's items. The left join
        // can add a null entry for an item without a certificate.
        String jpql = "select distinct pc.cadastreTerritory from RealEstateAssetItem reAsset left join reAsset.asset fu left join reAsset.propertyCertificate pc where fu.id = ?";
        return runJPQLQuery(jpql, new Object[] { functionalUnitId });
    }

    @Override
    public Set<String> getCadastreDistrictsForFU(Long functionalUnitId, boolean alsoMigratedPC) {
        Set<String> cadastreTerritories = new HashSet<String>();
        String jpql1 = "select pc.cadastreTerritory from FunctionalUnit fu join fu.propertyCertificates pc where fu.id = ?";
        List<String> list1 = runJPQLQuery(jpql1, new Object[] { functionalUnitId });
        if (!CollectionUtils.isEmpty(list1)) {
            cadastreTerritories.addAll(list1);
        }
        if (alsoMigratedPC) {
            String jpql = "select pc.cadastreTerritory from FunctionalUnit fu join fu.migratedPropertyCertificates pc where fu.id = ?";
            List<String> list2 = runJPQLQuery(jpql, new Object[] { functionalUnitId });
            if (!CollectionUtils.isEmpty(list2)) {
                cadastreTerritories.addAll(list2);
            }
        }

        Set<String> result = new HashSet<String>();
        if (CollectionUtils.isEmpty(cadastreTerritories)) {
            return result;
        }

        for (String cadastreTerritory : cadastreTerritories) {
            if (cadastreTerritory == null) {
                continue;
            }
            result.add(CadastreUtils.getCadastreDistrictCode(CadastreUtils.getCadastreSiteCode(cadastreTerritory)));
        }

        return result;
    }

    /**
     * Maps collateral ID to its pledge registrar entry number, and "collateralID.agreementNumber"
     * to each other agreement's number. For example, collateral C1 with agreement 2 gives the keys
     * "C1" and "C1.2". Collaterals in an excluded state are skipped.
     */
    public Map<String, String> getPledgeRegistryEntryNumbers(FunctionalUnit functionalUnit, List<String> excludedCollateralStates) {
        Map<String, String> result = new HashMap<String, String>();
        if (functionalUnit == null || functionalUnit.getId() == null) {
            return result;
        }

        String jpql = "SELECT DISTINCT coll FROM " + FunctionalUnit.class.getSimpleName() + " fu LEFT JOIN fu.collaterals coll WHERE fu.id = :id ";

        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("id", functionalUnit.getId());

        List<Collateral> collaterals = query.getResultList();
        for (Collateral collateral : collaterals) {
            // The left join yields a null row when the unit has no collaterals.
            if (collateral == null) {
                continue;
            }
            if (CollectionUtils.isNotEmpty(excludedCollateralStates) && excludedCollateralStates.contains(collateral.getState())) {
                continue;
            }

            // Forces the other agreements to load before they are iterated.
            collateral.getOtherAgreements().size();
            result.put(collateral.getCollateralID(), collateral.getPledgeRegistrarEntryNo());
            for (OtherAgreement oa : collateral.getOtherAgreements()) {
                result.put(collateral.getCollateralID() + "." + oa.getAgreementNumber(), oa.getPledgeRegistrarEntryNo());
            }
        }

        return result;
    }

    public CadastreSynchronization callGetREByRegistrarEntryNumberWithExclusions(FunctionalUnit functionalUnit, Set<String> excludedPledgeRegistryEntryNumbers) {
        if (functionalUnit == null) {
            return null;
        }

        // Collects every number (no excluded states), then drops every entry whose value is an
        // excluded number.
        Map<String, String> pledgeRegistryEntryNumbers = getPledgeRegistryEntryNumbers(functionalUnit, Arrays.asList());
        if (!CollectionUtils.isEmpty(excludedPledgeRegistryEntryNumbers)) {
            for (String excludedNumber : excludedPledgeRegistryEntryNumbers) {
                // values().remove deletes one matching entry per call, so the loop repeats until
                // none is left. If keys C1 and C1.2 both map to N, two passes remove both.
                while (pledgeRegistryEntryNumbers.values().remove(excludedNumber)) {
                }
            }
        }

        return callGetREByRegistrarEntryNumberWithSetOrMap(functionalUnit, pledgeRegistryEntryNumbers);
    }

    @Override
    public CadastreSynchronization callGetREByRegistrarEntryNumber(FunctionalUnit functionalUnit, Set<String> pledgeRegistryEntryNumbers) {
        return callGetREByRegistrarEntryNumberWithSetOrMap(functionalUnit, pledgeRegistryEntryNumbers);
    }

    /**
     * Accepts either a set or a map of numbers and passes it on unchanged to the wrapper, which
     * also fills noResultNumbers. The found items are reduced to one per real estate ID, linked to
     * the new synchronization and saved.
     */
    private CadastreSynchronization callGetREByRegistrarEntryNumberWithSetOrMap(FunctionalUnit functionalUnit, Object pledgeRegistryEntryNumbers) {
        if (functionalUnit == null) {
            return null;
        }

        KNProxyServiceWrapper knProxyServiceWrapper = new KNProxyServiceWrapper();
        CadastreSynchronization result = new CadastreSynchronization();
        result.setFunctionalUnit(functionalUnit);

        boolean neededConfirmation = false;
        try {
            Set<String> noResultNumbers = new HashSet<String>();
            Set<RealEstateAssetItem> reais = this.removeDuplicates(knProxyServiceWrapper.getRealEstatesByRegistrarEntryNumber(pledgeRegistryEntryNumbers, noResultNumbers));
            if (reais == null) {
                // This return still passes through the finally block, so the empty synchronization
                // is saved even though null is returned.
                return null;
            }

            result.setNoResultNumbers(noResultNumbers);
            result.setRealEstateAssetItems(reais);
            for (RealEstateAssetItem reai : reais) {
                result.addPledgeRegistryEntryNumber(reai.getPledgeRegistryEntryNumbers());
                reai.setCadastreSynchronization(result);
                save(reai, MethodExecutionContextTreadLocal.get());
            }
        } catch (CSIntegrationOperationException e) {
            // The error text is stored on the synchronization, which the finally block still saves
            // before the wrapped exception propagates.
            result.setErrors(e.getMessage());
            throw new BaseException(e);
        } catch (CSInvalidPledgeRegistryEntryNumberException | ValidationException e) {
            // A registry-number or validation exception propagates without the synchronization
            // being saved.
            neededConfirmation = true;
            throw e;
        } finally {
            if (!neededConfirmation) {
                result = save(result, MethodExecutionContextTreadLocal.get());
            }
        } // finally
        return result;
    }

    /**
     * Keeps the first item seen for each real estate ID. Which duplicate survives depends on the
     * iteration order of the input set, and each item is compared with all kept ones.
     */
    private Set<RealEstateAssetItem> removeDuplicates(Set<RealEstateAssetItem> reais) {
        if (reais == null) {
            return null;
        }

        Set<RealEstateAssetItem> result = new HashSet<RealEstateAssetItem>();
        for (RealEstateAssetItem reai : reais) {
            if (result.stream().anyMatch(item -> StringUtils.isEqual(reai.getRealEstateID(), item.getRealEstateID()))) {
                continue;
            }

            result.add(reai);
        }

        return result;
    }

    @Override
    public Set<RealEstateAssetItem> getRealEstateAssetItems(FunctionalUnit functionalUnit) {
        Set<RealEstateAssetItem> result = new HashSet<RealEstateAssetItem>();
        if (functionalUnit == null) {
            return result;
        }

        Set<CollateralAssetItem> assetItems = functionalUnit.getAssetItems();
        // Uses the loaded asset items when initialized and otherwise reloads them through
        // getAssetItems by ID.
        if (!Hibernate.isInitialized(functionalUnit.getAssetItems())) {
            assetItems = new HashSet<CollateralAssetItem>(this.getAssetItems(functionalUnit));
        }

        for (CollateralAssetItem assetItem : assetItems) {
            if (assetItem == null || !(assetItem instanceof RealEstateAssetItem)) {
                continue;
            }

            RealEstateAssetItem reai = (RealEstateAssetItem) assetItem;
            // An uninitialized certificate proxy is replaced by one fetched through
            // collateralAssetItemManager, so callers can read it.
            if (!Hibernate.isInitialized(reai.getPropertyCertificate())) {
                reai.setPropertyCertificate(collateralAssetItemManager.fetchPropertyCertificate(reai));
            }
            result.add(reai);
        }

        return result;
    }

    @Override
    public Map<PropertyCertificate, Set<RealEstateAssetItem>> filterRealEstateAssetItemsByExistingRealEstates(FunctionalUnit functionalUnit, Set<RealEstateAssetItem> reais) {
        Map<PropertyCertificate, Set<RealEstateAssetItem>> result = new HashMap<PropertyCertificate, Set<RealEstateAssetItem>>();
        if (functionalUnit == null || CollectionUtils.isEmpty(reais)) {
            return result;
        }

        String jpql = "SELECT pc FROM " + FunctionalUnit.class.getSimpleName() + " fu LEFT JOIN fu.propertyCertificates pc WHERE fu.id = :fuId AND pc.state = :pcState";
        TypedQuery<PropertyCertificate> query = getEntityManager().createQuery(jpql, PropertyCertificate.class);
        query.setParameter("fuId", functionalUnit.getId());
        query.setParameter("pcState", "CREATED");

        List<PropertyCertificate> pcs = query.getResultList();
        for (PropertyCertificate pc : pcs) {
            // load real estates
            pc.getRealEstates().size();

            // for each real estate
            for (RealEstate re : pc.getRealEstates()) {
                // findAny picks one item if several match the same real estate on the same
                // certificate.
                RealEstateAssetItem usableReai = reais.stream().filter(reai -> StringUtils.isEqual(reai.getRealEstateID(), re.getRealEstateID())
                        && StringUtils.isEqual(reai.getOwnershipCertificateId(), pc.getOwnershipCertificateId())).findAny().orElse(null);
                if (usableReai == null) {
                    continue;
                }

                // set usable real estate asset item
                if (!result.containsKey(pc)) {
                    result.put(pc, new HashSet<RealEstateAssetItem>());
                }
                result.get(pc).add(usableReai);

                // set selected real esate
                if (pc.getSelectedRealEstate() == null) {
                    pc.setSelectedRealEstate(new HashSet<RealEstate>());
                }
                pc.getSelectedRealEstate().add(re);
            }
        }

        return result;
    }

    /**
     * A null synchronization is ignored; otherwise it is flagged as used and saved in the given
     * context.
     */
    public void setCadastreSynchronizationAsUsed(CadastreSynchronization cadastreSynchronization, MethodExecutionContext context) {
        if (cadastreSynchronization == null) {
            return;
        }

        // set as is used
        cadastreSynchronization.setIsUsed(true);

        // save
        save(cadastreSynchronization, context);
    }

    @Override
    public Set<RealEstate> getRealEstates(FunctionalUnit functionalUnit) {
        Set<RealEstate> result = new HashSet<RealEstate>();
        if (functionalUnit == null) {
            return result;
        }

        String jpql = "SELECT pc FROM " + FunctionalUnit.class.getSimpleName() + " fu LEFT JOIN fu.propertyCertificates pc WHERE fu.id = :fuId AND pc.state = :pcState";
        TypedQuery<PropertyCertificate> query = getEntityManager().createQuery(jpql, PropertyCertificate.class);
        query.setParameter("fuId", functionalUnit.getId());
        query.setParameter("pcState", "CREATED");

        List<PropertyCertificate> pcs = query.getResultList();
        for (PropertyCertificate pc : pcs) {
            if (pc == null) {
                continue;
            }

            // load real estates
            pc.getRealEstates().size();

            // add all real estates
            result.addAll(pc.getRealEstates());
        }

        return result;
    }

}
