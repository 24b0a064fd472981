package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.RealEstatePledgerUtils;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronizes property certificates, asset items and pledgers of a functional unit in Colman
 * with a cloned functional unit.
 */
public final class FunctionalUnitWithoutItemsSyncHelper extends FunctionalUnitSyncHelper {
    
    /**
     * owners present on all collected property certificates
     */
    private Set<RealEstateShare> commonOwners;
    
    /**
     * property certificates whose owners are used to create the pledgers
     */
    private Set<PropertyCertificate> findOwnersFrom = new HashSet<PropertyCertificate>();
    
    /**
     * property certificates deleted after the pledgers are created
     */
    private Set<PropertyCertificate> dump = new HashSet<PropertyCertificate>();
    
    public FunctionalUnitWithoutItemsSyncHelper(CrudManager crudManager,
            RealEstatePledgerManager realEstatePledgerManager, DescriptionManager descriptionManager,
            PropertyCertificateManager propertyCertificateManager, CollateralAssetManager collateralAssetManager,
            MethodExecutionContext context) {
        super(crudManager, realEstatePledgerManager, descriptionManager, propertyCertificateManager,
                collateralAssetManager, context);
    }
    
    /**
     * <p>
     * Moves property certificates of the cloned functional unit to the functional unit in Colman:
     * </p>
     * <p>
     * 1. no active property certificate with the same number in Colman: the certificate is added.
     * </p>
     * <p>
     * 2. same validity date: asset items are relinked to the certificate in Colman and the cloned certificate is removed.
     * </p>
     * <p>
     * 3. different validity date: the certificate is added and the one in Colman is either marked outdated (newer cloned
     * certificate) or replaced and deleted later (older cloned certificate).
     * </p>
     * 
     * @param functionalUnitInColman
     * @param clonedFunctionalUnit
     * @param assetItemsOnClonedFunctionalUnit
     */
    public void synchronizePropertyCertificates(final FunctionalUnit functionalUnitInColman, final FunctionalUnit clonedFunctionalUnit,
            Set<CollateralAssetItem> assetItemsOnClonedFunctionalUnit) {
        if (clonedFunctionalUnit.getPropertyCertificates() == null) {
            return;
        }
        
        // Null entries are skipped; every other certificate is matched by number and cadastre
        // territory against active certificates in Colman.
        for (PropertyCertificate ownershipCertificate : clonedFunctionalUnit.getPropertyCertificates()) {
            
            if (ownershipCertificate == null) {
                continue;
            }
            
            synchronizePropertyCertificate(functionalUnitInColman, ownershipCertificate, assetItemsOnClonedFunctionalUnit);
        }
        
        // The cloned unit drops its certificates after they have been moved or removed, so both
        // units no longer share them.
        clonedFunctionalUnit.getPropertyCertificates().clear();
        crudManager.save(functionalUnitInColman, context);
    }
    
    /**
     * @param functionalUnitInColman
     * @param ownershipCertificate
     * @param assetItemsOnClonedFunctionalUnit
     */
    private void synchronizePropertyCertificate(final FunctionalUnit functionalUnitInColman, PropertyCertificate ownershipCertificate,
            Set<CollateralAssetItem> assetItemsOnClonedFunctionalUnit) {
        PropertyCertificate propertyCertificate = getActivePropertyCertificate(functionalUnitInColman,
                ownershipCertificate.getOwnershipCertificateNumber(), ownershipCertificate.getCadastreTerritory());
        
        if (propertyCertificate != null) {
            if ((propertyCertificate.getOwnershipCertValidityDate() == null)
                    || (ownershipCertificate.getOwnershipCertValidityDate() == null)) {
                // Aborts the whole synchronization midway; certificates handled earlier in the
                // loop have already been saved.
                throw new BaseException("OwnershipCertValidityDate is null!");
            }
            
            // The comparison is strict in both directions, so equal dates fall through to the
            // final branch that keeps the certificate in Colman.
            if (ownershipCertificate.getOwnershipCertValidityDate().after(propertyCertificate.getOwnershipCertValidityDate())) {
                // the newer property certificate is imported to Colman
                functionalUnitInColman.getPropertyCertificates().add(ownershipCertificate);
                ownershipCertificate.setFunctionalUnit(functionalUnitInColman);
                
                // the one already in Colman becomes outdated
                propertyCertificate.setState("outdated");
                
                handleThirdPartyPledges(propertyCertificate.getPropertyCertEntries(), ownershipCertificate.getPropertyCertEntries());
                
                // Only the newer certificate supplies owners; the outdated one in Colman is not
                // added here.
                findOwnersFrom.add(ownershipCertificate);
                crudManager.save(ownershipCertificate, context);
                
                crudManager.save(ownershipCertificate.getDocument(), context);
            } else if (ownershipCertificate.getOwnershipCertValidityDate().before(propertyCertificate.getOwnershipCertValidityDate())) {
                // the certificate in Colman is replaced and deleted after the pledgers are created
                functionalUnitInColman.getPropertyCertificates().remove(propertyCertificate);
                
                // Certificates collected here are deleted only in createAndSaveRealEstatePledgers,
                // which synchronizeOwners calls only when common owners exist; otherwise they stay
                // detached from the unit but are not deleted.
                dump.add(propertyCertificate);
                functionalUnitInColman.getPropertyCertificates().add(ownershipCertificate);
                ownershipCertificate.setFunctionalUnit(functionalUnitInColman);
                
                findOwnersFrom.add(ownershipCertificate);
                crudManager.save(ownershipCertificate, context);
                
                crudManager.save(ownershipCertificate.getDocument(), context);
            } else {
                // same validity date: keep the certificate in Colman
                linkRealEstateAssetItemsToRealEstates(assetItemsOnClonedFunctionalUnit, propertyCertificate, ownershipCertificate);
                
                // asset items were moved to the certificate in Colman
                ownershipCertificate.getRealEstateAssetItems().clear();
                
                removePropertyCertificate(ownershipCertificate);
                
                // With equal dates, owners are read from the certificate kept in Colman, because
                // the cloned one has just been removed.
                findOwnersFrom.add(propertyCertificate);
            }
        } else {
            // add a brand new propertyCertificate to Colman
            functionalUnitInColman.getPropertyCertificates().add(ownershipCertificate);
            ownershipCertificate.setFunctionalUnit(functionalUnitInColman);
            
            findOwnersFrom.add(ownershipCertificate);
            
            crudManager.save(ownershipCertificate, context);
            
            // ensure document stored
            crudManager.save(ownershipCertificate.getDocument(), context);
        }
    }
    
    private void linkRealEstateAssetItemsToRealEstates(Set<CollateralAssetItem> assetItemsOnClonedFunctionalUnit, PropertyCertificate propertyCertificateInColman,
            PropertyCertificate ownershipCertificate) {
        
        if (assetItemsOnClonedFunctionalUnit == null) {
            return;
        }
        
        for (CollateralAssetItem collateralAssetItem : assetItemsOnClonedFunctionalUnit) {
            if ((collateralAssetItem == null) || !(collateralAssetItem instanceof RealEstateAssetItem)) {
                continue;
            }
            
            RealEstateAssetItem realEstateAssetItem = unproxy(((RealEstateAssetItem) collateralAssetItem));
            
            // only asset items of the cloned certificate are moved
            if (realEstateAssetItem.getPropertyCertificate() != ownershipCertificate) {
                continue;
            }
            
            realEstateAssetItem.setPropertyCertificate(propertyCertificateInColman);
            propertyCertificateInColman.getRealEstateAssetItems().add(realEstateAssetItem);
            
            // The asset becomes the functional unit of the Colman certificate, so the certificate
            // must already have its functional unit set.
            realEstateAssetItem.setAsset(propertyCertificateInColman.getFunctionalUnit());
            
            // replace the relationships with ones based on the certificate in Colman
            removeRealEstateRelationshipsFromREAI(realEstateAssetItem);
            createRealEstateRelationshipsForREAI(realEstateAssetItem, propertyCertificateInColman);
            
            crudManager.save(realEstateAssetItem, context);
        }
    }
    
    /**
     * Unlinks and removes all outgoing real estate relationships of the asset item.
     * 
     * @param realEstateAssetItem
     */
    private void removeRealEstateRelationshipsFromREAI(RealEstateAssetItem realEstateAssetItem) {
        if (realEstateAssetItem == null) {
            return;
        }
        
        for (RealEstateRelationshipREAI relationship : new ArrayList<RealEstateRelationshipREAI>(realEstateAssetItem.getRealEstateRelFrom())) {
            if ((relationship.getRealEstateTo() != null) && (relationship.getRealEstateTo().getRealEstateReaiRelTo() != null)) {
                relationship.getRealEstateTo().getRealEstateReaiRelTo().remove(relationship);
            }
            relationship.setRealEstateTo(null);
            
            if ((relationship.getRealEstateFrom() != null) && (relationship.getRealEstateFrom().getRealEstateRelFrom() != null)) {
                relationship.getRealEstateFrom().getRealEstateRelFrom().remove(relationship);
            }
            relationship.setRealEstateFrom(null);
        }
        
        // Both ends of each relationship are unlinked first, so no other entity still references a
        // relationship dropped from this list.
        realEstateAssetItem.getRealEstateRelFrom().clear();
    }
    
    /**
     * Moves the asset items to functionalUnitInColman, clearing their history records and pledgers.
     * 
     * @param functionalUnitInColman
     * @param assetItems
     */
    public void linkRealEstateAssetItems(final FunctionalUnit functionalUnitInColman, final Set<CollateralAssetItem> assetItems) {
        if (assetItems == null) {
            return;
        }
        
        for (CollateralAssetItem assetItem : assetItems) {
            if (assetItem == null) {
                continue;
            }
            // Every non-null item must be a RealEstateAssetItem; any other type causes a
            // ClassCastException.
            RealEstateAssetItem reai = unproxy((RealEstateAssetItem) assetItem);
            
            reai.getAssetItemHistoryRecords().clear();
            
            functionalUnitInColman.getAssetItems().add(reai);
            reai.setAsset(functionalUnitInColman);
            
            // Pledgers are only unlinked from the item, not deleted; their back reference is
            // cleared so they stop pointing at the moved item.
            for (RealEstatePledger realEstatePledger : reai.getRealEstatePledgers()) {
                realEstatePledger.setRealEstateAssetItem(null);
            }
            
            reai.getRealEstatePledgers().clear();

            crudManager.save(reai, context);            
        }
        
        crudManager.save(functionalUnitInColman, context);
    }
    
    /**
     * Recreates the pledgers of the functional unit from the owners common to all collected property certificates
     * and removes collateral providers that match none of the pledgers.
     * 
     * @param functionalUnitInColman
     * @param clonedFunctionalUnit
     * @return true if pledgers were created and all of them were identified
     */
    public boolean synchronizeOwners(FunctionalUnit functionalUnitInColman, FunctionalUnit clonedFunctionalUnit) {
        // Must run after synchronizePropertyCertificates, since findOwnersFrom is filled only
        // there. Owners from every collected certificate are intersected, so an owner missing from
        // any one certificate gets no pledger.
        commonOwners = getOwnersIntersection(findOwnersFrom);
        
        // delete all existing pledgers
        removeRealEstatePledgerLinks(functionalUnitInColman, clonedFunctionalUnit);
        
        crudManager.save(functionalUnitInColman, context);
        
        boolean result = false;
        if (!CollectionUtils.isEmpty(commonOwners)) {
            result = createAndSaveRealEstatePledgers(functionalUnitInColman, commonOwners);
        }
        
        // Providers are matched against the pledgers just recreated. When no common owners exist,
        // the unit's pledgers were cleared above, so every provider of the unit's collaterals
        // counts as unused and is deleted.
        removeCollateralProviders(getUnusedCollateralProviders(functionalUnitInColman));
        
        crudManager.save(functionalUnitInColman, context);
        
        return result;
    }
    
    /**
     * Deletes the pledgers of the cloned functional unit and of the asset items of the functional unit in Colman.
     * 
     * @param functionalUnitInColman
     * @param clonedFunctionalUnit
     */
    private void removeRealEstatePledgerLinks(FunctionalUnit functionalUnitInColman, FunctionalUnit clonedFunctionalUnit) {
        // With no cloned unit, nothing is deleted, and the Colman unit keeps its existing
        // pledgers.
        if (clonedFunctionalUnit == null) {
            return;
        }
        
        for (RealEstatePledger realEstatePledger : new ArrayList<RealEstatePledger>(clonedFunctionalUnit.getRealEstatePledgers())) {
            if (realEstatePledger == null) {
                continue;
            }
            deleteRealEstatePledger(realEstatePledger);
        }
        
        for (CollateralAssetItem collateralAssetItem : functionalUnitInColman.getAssetItems()) {
            if (collateralAssetItem == null) {
                continue;
            }
            RealEstateAssetItem realEstateAssetItem = unproxy(((RealEstateAssetItem) collateralAssetItem));
            
            for (RealEstatePledger realEstatePledger : new ArrayList<RealEstatePledger>(realEstateAssetItem.getRealEstatePledgers())) {
                deleteRealEstatePledger(realEstatePledger);
            }
            
            realEstateAssetItem.getRealEstatePledgers().clear();
            
            crudManager.save(realEstateAssetItem, context);
        }
        
        // Collections are cleared only after every pledger in them has been deleted.
        clonedFunctionalUnit.getRealEstatePledgers().clear();
        functionalUnitInColman.getRealEstatePledgers().clear();
    }
    
    /**
     * Creates a pledger for every common owner on every asset item of the functional unit, tries to identify it
     * and deletes the replaced property certificates.
     * 
     * @param functionalUnitInColman
     * @param commonOwners
     * @return true if all created pledgers were identified
     */
    private boolean createAndSaveRealEstatePledgers(FunctionalUnit functionalUnitInColman, Set<RealEstateShare> commonOwners) {
        // If the unit has no asset items, no pledger is created and the result stays true.
        boolean matching = true;
        // copy, as the asset items are saved while iterating
        Set<CollateralAssetItem> assetItems = new HashSet<CollateralAssetItem>();
        assetItems.addAll(functionalUnitInColman.getAssetItems());
        for (CollateralAssetItem collateralAssetItem : assetItems) {
            if (collateralAssetItem == null) {
                continue;
            }
            RealEstateAssetItem realEstateAssetItem = unproxy(((RealEstateAssetItem) collateralAssetItem));
            
            // One pledger is created per asset item and common owner, for example 3 items × 2
            // owners = 6 pledgers.
            for (RealEstateShare realEstateShare : commonOwners) {
                
                RealEstatePledger newRealEstatePledger = new RealEstatePledger();
                EntityUtil.setBaseFields(newRealEstatePledger);
                
                newRealEstatePledger.setPledgeShare(realEstateShare.getOwnershipShare());
                if (realEstateShare.getOwnershipShare() != null) {
                    // "1/1" with a second owner gives SJM, "1/1" alone gives SOLE, any other share
                    // such as "1/2" gives mutual; a null share leaves the ownership type unset.
                    if ("1/1".equals(realEstateShare.getOwnershipShare())) {
                        if (realEstateShare.getShareOwner2() != null) {
                            newRealEstatePledger.setOwnershipType("SJM");
                        } else {
                            newRealEstatePledger.setOwnershipType("SOLE");
                        }
                    } else {
                        newRealEstatePledger.setOwnershipType("mutual");
                    }
                }
                // additional data
                newRealEstatePledger.setOwnerType(realEstateShare.getOwnerType());
                newRealEstatePledger.setPartnerRoleType("RESPL");
                newRealEstatePledger.setPledgerDescription(realEstateShare.getOwnerDescription());
                // new pledgers start as UNIDENTIFIED
                newRealEstatePledger.setState("UNIDENTIFIED");
                
                newRealEstatePledger.setCadastreREShare(realEstateShare);
                realEstateShare.getRealEstatePledgers().add(newRealEstatePledger);
                
                // The pledger is saved before it is linked to the asset item and functional unit,
                // and each link is saved right away.
                crudManager.save(newRealEstatePledger, context);
                
                newRealEstatePledger.setRealEstateAssetItem(realEstateAssetItem);
                realEstateAssetItem.getRealEstatePledgers().add(newRealEstatePledger);
                
                crudManager.save(realEstateAssetItem, context);
                
                newRealEstatePledger.setFunctionalUnit(functionalUnitInColman);
                functionalUnitInColman.getRealEstatePledgers().add(newRealEstatePledger);
                
                crudManager.save(functionalUnitInColman, context);
                
                // identifyPledger may change the state. One pledger left UNIDENTIFIED makes the
                // result false, but the loop still creates all remaining pledgers.
                realEstatePledgerManager.identifyPledger(newRealEstatePledger);
                if ("UNIDENTIFIED".equals(newRealEstatePledger.getState())) {
                    matching = false;
                }
            }
        }
        
        crudManager.save(functionalUnitInColman, context);
        
        // Replaced certificates are deleted only after all pledgers exist, since their owners may
        // have been needed up to this point.
        for (PropertyCertificate pc : dump) {
            propertyCertificateManager.deletePCWithoutValidation(pc, context);
        }
        
        crudManager.save(functionalUnitInColman, context);
        
        return matching;
    }
    
    /**
     * Unlinks and deletes the given collateral providers.
     * 
     * @param collateralProviders
     */
    private void removeCollateralProviders(List<CollateralProvider> collateralProviders) {
        if (collateralProviders == null) {
            return;
        }
        
        for (CollateralProvider provider : collateralProviders) {
            if (provider == null) {
                continue;
            }
            
            if ((provider.getCollateral() != null) && (provider.getCollateral().getCollateralProviders() != null)) {
                provider.getCollateral().getCollateralProviders().remove(provider);
            }
            provider.setCollateral(null);
            
            if ((provider.getOriginalPartnerRole() != null) && (provider.getOriginalPartnerRole().getPartnerRole() != null)) {
                provider.getOriginalPartnerRole().getPartnerRole().remove(provider);
            }
            provider.setOriginalPartnerRole(null);
            
            crudManager.delete(provider, context);
        }
    }
    
    /**
     * Returns the collateral providers of the functional unit's collaterals that match none of its pledgers.
     * 
     * @param functionalUnitInColman
     * @return the unused collateral providers, or null if the functional unit has no collaterals
     */
    private List<CollateralProvider> getUnusedCollateralProviders(FunctionalUnit functionalUnitInColman) {
        // A null result is accepted by removeCollateralProviders, which then deletes nothing.
        if ((functionalUnitInColman == null) || (functionalUnitInColman.getCollaterals() == null) || functionalUnitInColman.getCollaterals().isEmpty()) {
            return null;
        }
        
        Map<String, Object> params = new HashMap<String, Object>();
        
        params.put("collaterals", functionalUnitInColman.getCollaterals());
        
        // The inner JOIN FETCH on partner excludes providers without a partner, while sjmPartner
        // is optional through the LEFT JOIN.
        List<CollateralProvider> result = crudManager
                .runJPQLQuery("SELECT cp FROM "
                                + CollateralProvider.class.getSimpleName()
                                + " cp JOIN FETCH cp.partner p LEFT JOIN FETCH cp.sjmPartner sp JOIN cp.collateral coll WHERE coll IN :collaterals",
                        CollateralProvider.class, params);
        if (result == null) {
            return null;
        }
        
        Iterator<CollateralProvider> i = result.iterator();
        
        while (i.hasNext()) {
            CollateralProvider provider = i.next();
            for (RealEstatePledger pledger : functionalUnitInColman.getRealEstatePledgers()) {
                if (RealEstatePledgerUtils.isSameOwner(provider, pledger)) {
                    // Removal goes through the iterator so the list can shrink while it is being
                    // iterated.
                    i.remove();
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Works out the owners present on every given property certificate.
     * 
     * @param propertyCertificates
     * @return the common owners, or null if no certificate has any owner
     */
    private Set<RealEstateShare> getOwnersIntersection(Set<PropertyCertificate> propertyCertificates) {
        Set<RealEstateShare> result = null;
        
        Iterator<RealEstateShare> i = null;
        RealEstateShare commonRealEstateShare = null;
        
        for (PropertyCertificate propertyCertificate : propertyCertificates) {
            // Certificates without shares are skipped instead of emptying the intersection; if
            // none has shares, the result stays null.
            if ((propertyCertificate == null) || CollectionUtils.isEmpty(propertyCertificate.getRealEstateShares())) {
                continue;
            }
            
            // The first certificate with shares seeds the result, and later certificates only
            // narrow it. The kept share instances come from that first certificate, so which
            // instances survive depends on set iteration order.
            if (result == null) {
                result = new HashSet<RealEstateShare>();
                
                for (RealEstateShare realEstateShare : propertyCertificate.getRealEstateShares()) {
                    result.add(realEstateShare);
                }
                
                continue;
            }
            
            // intersection
            i = result.iterator();
            while (i.hasNext()) {
                commonRealEstateShare = i.next();
                
                boolean contains = false;
                for (RealEstateShare realEstateShare : propertyCertificate.getRealEstateShares()) {
                    // Owners are matched by isSameOwner rather than equals, because shares on
                    // different certificates are distinct entities. Example: A{X, Y} and B{Y', Z}
                    // with Y matching Y' gives {Y}.
                    if (RealEstatePledgerUtils.isSameOwner(commonRealEstateShare, realEstateShare)) {
                        contains = true;
                        break;
                    }
                }
                
                if (!contains) {
                    i.remove();
                }
            }
        }
        
        return result;
    }
}
