/*
 * Compares a functional unit's real estate asset items with the items read from the cadastre and
 * prepares the property certificate selections used to apply the differences. refreshReais sorts
 * the items into exact matches, items found on the unit's property certificates, items the
 * cadastre lacks, and cadastre items not found anywhere. It stores every group in the comparison
 * DTO, and later calls read that DTO. prepareNecessaryPCs needs a DTO filled by refreshReais and
 * items already flagged for include or removal. It updates each certificate's selected real
 * estates and returns only the certificates that something will change.
 */
package cz.talberia.colmanejb.functionalunit;

import cz.talberia.colman.model.ComparableToRealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Stateless bean with no fields of its own besides the injected managers, so all comparison state
 * travels in the DTO passed between calls.
 */
@Stateless
public class CadastreSynchronizationManagerBean extends AbstractManager implements CadastreSynchronizationManager {

    @EJB
    private FunctionalUnitManager functionalUnitManager;

    @EJB
    private CollateralAssetItemManager assetItemManager;

    @EJB
    private PropertyCertificateManager propertyCertificateManager;

    /**
     * Must run before prepareNecessaryPCs and isExactMatch, which read the maps and sets stored
     * here.
     */
    public CadastreSynchronizationComparisonDTO refreshReais(CadastreSynchronizationComparisonDTO cadastreSyncData) {
        // 1) get existing FU Reais
        Set<RealEstateAssetItem> allFUReais = new HashSet<>();
        allFUReais.addAll(functionalUnitManager.getRealEstateAssetItems(cadastreSyncData.getEntity()));
        // The entity gets its own copy of the set, so the single-container removeIf below narrows
        // only the working set and not the entity's asset items.
        cadastreSyncData.getEntity().setAssetItems(new HashSet<>(allFUReais));

        // In single-container mode, items with no pledge registry numbers first get the file
        // numbers of their pledgers' containers. Then only items holding the requested number are
        // kept.
        if(cadastreSyncData.isSingleContainerUpdate()) {
            String pledgeRegistryEntryNumber = cadastreSyncData.getPledgeRegistryEntryNumbers();
            for(RealEstateAssetItem reai : allFUReais) {
                if(StringUtils.isEmpty(reai.getPledgeRegistryEntryNumbers())) {
                    // The numbers are added to the instance returned by find for this id, not to
                    // the element held in the set.
                    reai = find(RealEstateAssetItem.class, reai.getId());

                    Set<String> prens = new HashSet<>();
                    reai.getRealEstatePledgers().forEach(pledger -> pledger.getContainers().forEach(container -> prens.add(container.getFileNumber())));
                    for(String s : prens) {
                        reai.addPledgeRegistryEntryNumber(s);
                    }
                }
            }
            // The DTO's number is a single string here. For example, with "A" requested, an item
            // holding {A, B} stays and one holding only {B} is dropped.
            allFUReais.removeIf(reai -> !reai.hasPledgeRegistryEntryNumber(pledgeRegistryEntryNumber));
        }

        // 2) compare existing fu reais to cadastre reais, matching reais become exact matches
        Set<RealEstateAssetItem> cadastreReais = cadastreSyncData.getCadastreReais();
        Set<RealEstateAssetItem> remaining = new HashSet<>();
        // Cadastre items without an exact counterpart (same real estate id and same ownership
        // certificate id) among the unit's items.
        remaining.addAll(cadastreReais.stream().filter(cadastreReai -> allFUReais.stream().noneMatch(fuReai -> isSameREAI(cadastreReai, fuReai, true))).collect(Collectors.toSet()));

        // 3) find remaining reais among PCs which are included in FU at this moment
        Map<PropertyCertificate, Set<RealEstateAssetItem>> pcMap = functionalUnitManager.filterRealEstateAssetItemsByExistingRealEstates(
                cadastreSyncData.getEntity(),
                remaining);

        // Candidates found on the unit's certificates are no longer counted as unresolved.
        Set<RealEstateAssetItem> pcReais = pcMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
        remaining.removeAll(pcReais);

        // Only certificates that yielded at least one candidate item are considered for includes.
        Set<PropertyCertificate> includeReaisFromPCs = pcMap.keySet().stream().filter(pc -> !CollectionUtils.isEmpty(pcMap.get(pc))).collect(Collectors.toSet());

        // 4) check for differences between remaining reais/colman re and cadastre data
        Set<RealEstateAssetItem> missingReais = new HashSet<>();
        // Leftover cadastre items that still have no exact counterpart among the certificate items
        // become the missing set.
        missingReais.addAll(remaining.stream().filter(orphan -> pcReais.stream().noneMatch(pcReai -> isSameREAI(orphan, pcReai, true))).collect(Collectors.toSet()));

        Map<PropertyCertificate, Set<RealEstateAssetItem>> fuMap = new HashMap<>();
        // Unit items with no exact cadastre counterpart are grouped by their certificate. These
        // are the items that may be removed.
        for (RealEstateAssetItem fuReai : allFUReais) {
            if(cadastreReais.stream().anyMatch(cadastreReai -> isSameREAI(cadastreReai, fuReai, true))) {
                continue;
            }
            PropertyCertificate reaiPc = EntityUtil.unproxy(assetItemManager.fetchPropertyCertificate(fuReai));
            if(!fuMap.containsKey(reaiPc)) {
                fuMap.put(reaiPc, new HashSet<>());
            }
            fuMap.get(reaiPc).add(fuReai);
        }
        Set<RealEstateAssetItem> fuReais = fuMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet());

        // Each unit item maps to the first cadastre item that matches it exactly. The break keeps
        // later duplicates from overwriting that first match.
        Map<RealEstateAssetItem, RealEstateAssetItem> matchReais = new HashMap<>();

        for(RealEstateAssetItem fuReai : allFUReais) {
            for(RealEstateAssetItem cadastreReai : cadastreReais) {
                if(isSameREAI(cadastreReai, fuReai, true)) {
                    matchReais.put(fuReai, cadastreReai);
                    break;
                }
            }
        }

        Set<RealEstateAssetItem> fuReaisChangedOwnership = new HashSet<>();

        Map<RealEstateAssetItem, Boolean> allMissingReais = new HashMap<>();
        // The flag is true when the missing item's real estate id, compared without the ownership
        // check, already appears among the unit's items or its real estates. It is false when the
        // id appears in neither.
        for (RealEstateAssetItem missingReai : missingReais) {
            if(!allFUReais.stream().anyMatch(reai -> isSameREAI(missingReai, reai, false)) &&
                    !functionalUnitManager.getRealEstates(cadastreSyncData.getEntity()).stream().anyMatch(re -> isSameREAI(missingReai, re, false))) {
                allMissingReais.put(missingReai, false);
            } else {
                allMissingReais.put(missingReai, true);
            }

        }

        // A fuReais item has no exact cadastre match, so a match on the id alone here means the
        // same real estate under a different ownership certificate.
        for (RealEstateAssetItem cadastreReai : cadastreReais) {
            for(RealEstateAssetItem fuReai : fuReais) {
                if (isSameREAI(cadastreReai, fuReai, false)) {
                    fuReaisChangedOwnership.add(fuReai);
                }
            }
        }

        // inicialize the state
        cadastreSyncData.setCadastreReais(cadastreReais);
        cadastreSyncData.setFuMap(fuMap);
        cadastreSyncData.setPcMap(pcMap);
        cadastreSyncData.setMatchReais(matchReais);
        cadastreSyncData.setPcReais(pcReais);
        cadastreSyncData.setFuReais(fuReais);
        cadastreSyncData.setMissingReais(allMissingReais);
        cadastreSyncData.setFuReaisChangedOwnership(fuReaisChangedOwnership);
        cadastreSyncData.setIncludeReaisFromPCs(includeReaisFromPCs);

        // hasContainerMismatch runs before refreshPledgeRegistryEntryNumbersOnMatchedReais, which
        // copies the cadastre numbers onto the matched items, so the mismatch check sees the
        // numbers as they were before that copy.
        if(cadastreSyncData.isFromElnnv()) {
            cadastreSyncData.setContainerMismatch(hasContainerMismatch(cadastreSyncData.getMatchReais()));
            if(cadastreSyncData.isSingleContainerUpdate()) {
                // Returns the same DTO instance. The territory filter must run before the
                // write-back so that pcMap holds only certificates in that territory.
                cadastreSyncData = filterForCadsatreTerritory(cadastreSyncData.getCadastreTerritory(), cadastreSyncData);
            }
            refreshPledgeRegistryEntryNumbersOnMatchedReais(cadastreSyncData.getMatchReais(), MethodExecutionContextTreadLocal.get());
            refreshPledgeRegistryEntryNumbersOnPCRealEstates(cadastreSyncData.getPcMap(), MethodExecutionContextTreadLocal.get());
        }
        return cadastreSyncData;
    }

    /**
     * cadastreTerritory must not be null, because equals is called on it. Key sets are copied
     * before removal so the maps are never changed while being iterated.
     */
    private CadastreSynchronizationComparisonDTO filterForCadsatreTerritory(String cadastreTerritory, CadastreSynchronizationComparisonDTO cadastreSyncData) {
        Set<PropertyCertificate> fuSet = new HashSet<>();
        fuSet.addAll(cadastreSyncData.getFuMap().keySet());
        for(PropertyCertificate pc : fuSet) {
            if(!cadastreTerritory.equals(pc.getCadastreTerritory())) {
                cadastreSyncData.getFuMap().remove(pc);
            }
        }
        // fuReais is rebuilt from the filtered map so it no longer holds items from the dropped
        // certificates.
        cadastreSyncData.setFuReais(cadastreSyncData.getFuMap().values().stream().flatMap(Set::stream).collect(Collectors.toSet()));

        Set<PropertyCertificate> pcSet = new HashSet<>();
        pcSet.addAll(cadastreSyncData.getPcMap().keySet());
        for(PropertyCertificate pc : pcSet) {
            if(!cadastreTerritory.equals(pc.getCadastreTerritory())) {
                cadastreSyncData.getPcMap().remove(pc);
            }
        }
        cadastreSyncData.setPcReais(cadastreSyncData.getPcMap().values().stream().flatMap(Set::stream).collect(Collectors.toSet()));

        Set<RealEstateAssetItem> matchSet = new HashSet<>();
        matchSet.addAll(cadastreSyncData.getMatchColmanReais());
        for(RealEstateAssetItem reai : matchSet) {
            // Matched items with no certificate are kept. Only those whose certificate lies in
            // another territory leave the match map.
            if(reai.getPropertyCertificate() != null && !cadastreTerritory.equals(reai.getPropertyCertificate().getCadastreTerritory())) {
                cadastreSyncData.getMatchReais().remove(reai);
            }
        }

        Iterator<RealEstateAssetItem> iterator = cadastreSyncData.getMissingReais().keySet().iterator();
        while(iterator.hasNext()) {
            RealEstateAssetItem reai = iterator.next();
            // Missing items with an empty territory are kept, because they cannot be placed in any
            // territory.
            if(!StringUtils.isEmpty(reai.getCadastreTerritory()) && !cadastreTerritory.equals(reai.getCadastreTerritory())) {
                iterator.remove();
            }
        }

        return cadastreSyncData;
    }

    /**
     * Removals are prepared first because that step adds certificates to includeReaisFromPCs. The
     * include step and the filter below then see those certificates too.
     */
    public Set<PropertyCertificate> prepareNecessaryPCs(CadastreSynchronizationComparisonDTO cadastreSyncData) {
        // get necessary PCs and reais from them
        // - PCs from which new reais are included
        // - PCs from where fu reais are removed
        prepareNecessaryPCsForReaiRemovals(cadastreSyncData);
        prepareNecessaryPCsForReaiIncludes(cadastreSyncData.getPcReais(), cadastreSyncData.getIncludeReaisFromPCs());

        // A working copy, so dropping certificates here leaves the DTO's include set intact.
        Set<PropertyCertificate> necessaryPCs = new HashSet<>(cadastreSyncData.getIncludeReaisFromPCs());

        Iterator<PropertyCertificate> iterator = necessaryPCs.iterator();

        // A certificate is dropped only when none of its pcMap items is marked for include and
        // none of its fuMap items is marked for removal. A certificate missing from both maps
        // counts as unmarked on both sides.
        while (iterator.hasNext()) {
            PropertyCertificate pc = iterator.next();
            boolean notIncluded = false;
            boolean notRemoved = false;

            // is the PC going to be checked for adding reais?
            if(cadastreSyncData.getPcMap().containsKey(pc) ) {
                if(!cadastreSyncData.getPcMap().get(pc).stream().anyMatch(RealEstateAssetItem::isMarkedForCadastreSyncInclude)) {
                    notIncluded = true;
                }
            } else {
                notIncluded = true;
            }

            // is the PC going to be checked for removing reais?
            if(cadastreSyncData.getFuMap().containsKey(pc)) {
                if(!cadastreSyncData.getFuMap().get(pc).stream().anyMatch(RealEstateAssetItem::isMarkedForCadastreSyncRemoval)) {
                    notRemoved = true;
                }
            } else {
                notRemoved = true;
            }

            if(notIncluded && notRemoved) {
                iterator.remove();
            }
        }

        return necessaryPCs;
    }

    /**
     * Every candidate item is checked against every certificate in the set, not only against its
     * own certificate. Real estates are matched by real estate id and ownership.
     */
    private void prepareNecessaryPCsForReaiIncludes(Set<RealEstateAssetItem> pcReais, Set<PropertyCertificate> includeReaisFromPCs) {
        for(PropertyCertificate pc : includeReaisFromPCs) {
            for (RealEstateAssetItem reai : pcReais) {
                // An item marked for include adds the certificate's matching real estates to the
                // selection, unless a matching one is already selected.
                if (reai.isMarkedForCadastreSyncInclude()) {
                    // check if reai needs to be included (from this pc) at all
                    if (pc.getSelectedRealEstate() != null && pc.getSelectedRealEstate().stream().anyMatch(re -> re.getRealEstateID() != null && isSameREAI(reai, re, true))) {
                        continue;
                    }
                    // include
                    for (RealEstate realEstate : propertyCertificateManager.getRealEstates(pc.getId())) {
                        if (realEstate.getRealEstateID() != null && isSameREAI(reai, realEstate, true)) {
                            if (pc.getSelectedRealEstate() == null) {
                                pc.setSelectedRealEstate(new HashSet<>());
                            }
                            pc.getSelectedRealEstate().add(realEstate);
                        }
                    }
                } else {
                    if (pc.getSelectedRealEstate() == null) {
                        continue;
                    }
                    Iterator<RealEstate> iterator = pc.getSelectedRealEstate().iterator();
                    while (iterator.hasNext()) {
                        RealEstate re = iterator.next();
                        if (reai.getRealEstateID() != null && isSameREAI(reai, re, true)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * The result maps each item marked for removal to its pledgers, so they can still be reported
     * after the item is detached.
     */
    private Map<RealEstateAssetItem, Set<RealEstatePledger>> getRemovableReais(Set<RealEstateAssetItem> fuReais) {
        Map<RealEstateAssetItem, Set<RealEstatePledger>> result = new HashMap<>();

        for (RealEstateAssetItem fuItem : fuReais) {
            if (!fuItem.isMarkedForCadastreSyncRemoval()) {
                continue;
            }
            // Reloaded by id, so the lazy pledger collections touched below belong to the instance
            // that is loaded here.
            fuItem = find(RealEstateAssetItem.class, fuItem.getId());
            if(!result.containsKey(fuItem)) {
                result.put(fuItem, new HashSet<>());
            }
            // touch lazy collections and partners so they are loaded
            fuItem.getRealEstatePledgers().size();
            for(RealEstatePledger pledger : fuItem.getRealEstatePledgers()) {
                pledger.getContainers().size();
                if(pledger.getPartner() != null) {
                    pledger.getPartner().getCluid();
                }
                if(pledger.getSjmPartner() != null) {
                    pledger.getSjmPartner().getCluid();
                }
                result.get(fuItem).add(pledger);
            }
        }
        return result;
    }

    private void prepareNecessaryPCsForReaiRemovals(CadastreSynchronizationComparisonDTO cadastreSyncData) {
        cadastreSyncData.setRemovableReais(getRemovableReais(cadastreSyncData.getFuReais()));

        // In single-container mode, items that are pledged in other containers too are taken out
        // of the removal map before the selection is built.
        if (cadastreSyncData.isSingleContainerUpdate()) {
            cadastreSyncData = filterForSingleContainerUpdate(cadastreSyncData);
        }

        // Cluster according to PCs: fu reais and matched reais
        Set<RealEstateAssetItem> checkForPC = new HashSet<>();
        checkForPC.addAll(cadastreSyncData.getFuReais());
        checkForPC.addAll(cadastreSyncData.getMatchColmanReais());

        for (RealEstateAssetItem reai : checkForPC) {
            PropertyCertificate reaiPc = assetItemManager.fetchPropertyCertificate(reai);
            if(reaiPc == null) {
                continue;
            }
            // An instance already in the include set is reused, so selections from several items
            // build up on one certificate object.
            PropertyCertificate propertyCertificate = cadastreSyncData.getIncludeReaisFromPCs().stream().filter(pc -> pc.getId().equals(reaiPc.getId())).findAny().orElse(null);
            if(propertyCertificate == null) {
                propertyCertificate = reaiPc;
                cadastreSyncData.getIncludeReaisFromPCs().add(propertyCertificate);
            }
            Collection<String> keys = functionalUnitManager.getRealEstatesItemsTechnikalKeys(propertyCertificate);
            for (RealEstate realEstate : propertyCertificateManager.getRealEstates(propertyCertificate.getId())) {
                // A certificate real estate is selected when the unit already holds it, is not
                // about to be removed, and is not yet selected. The selection thus describes what
                // stays in the unit.
                if(realEstate.getRealEstateID() != null && keys.contains(realEstate.getRealEstateID())) {
                    if (propertyCertificate.getSelectedRealEstate() == null) {
                        propertyCertificate.setSelectedRealEstate(new HashSet<>());
                    }
                    if (cadastreSyncData.getRemovableReais().keySet().stream().noneMatch(rem -> isSameREAI(rem, realEstate, true)) &&
                            propertyCertificate.getSelectedRealEstate().stream().noneMatch(re -> isSameREAI(re, realEstate, true))) {
                        propertyCertificate.getSelectedRealEstate().add(realEstate);
                    }
                }
            }
        }
    }

    /**
     * An item is kept when it holds more than one pledge registry number. Only the current
     * container's number is removed, and the item is saved. Its pledgers move to
     * disappearingReais. For example, {A, B} updated for A keeps B and is not removed, while {A}
     * alone stays removable.
     */
    private CadastreSynchronizationComparisonDTO filterForSingleContainerUpdate(CadastreSynchronizationComparisonDTO cadastreSyncData) {
        Set<RealEstateAssetItem> removableReais = new HashSet<>();
        removableReais.addAll(cadastreSyncData.getRemovableReais().keySet());
        for (RealEstateAssetItem reai : removableReais) {
            if(reai.pledgeRegistryNumbersCount() <= 1) {
                continue;
            }
            reai.removePledgeRegistryEntryNumber(cadastreSyncData.getPledgeRegistryEntryNumbers());
            save((AuditedEntity) reai, MethodExecutionContextTreadLocal.get());
            if(!cadastreSyncData.getDisappearingReais().containsKey(reai)) {
                cadastreSyncData.getDisappearingReais().put(reai, new HashSet<>());
            }
            cadastreSyncData.getDisappearingReais().get(reai).addAll(cadastreSyncData.getRemovableReais().get(reai));
            cadastreSyncData.getRemovableReais().remove(reai);
        }
        return cadastreSyncData;
    }

    /**
     * Returns false when either side is null. When includeOCIDCheck is true, the ownership
     * certificate ids must also be equal.
     */
    @Override
    public boolean isSameREAI(ComparableToRealEstate property1, ComparableToRealEstate property2, boolean includeOCIDCheck) {
        if (property1 == null || property2 == null) {
            return false;
        }
        boolean result = isSameRealEstateId(property1.getRealEstateID(), property2.getRealEstateID());
        if (result && includeOCIDCheck) {
            result &= isSameByOwnershipId(property1, property2);
        }
        return result;
    }

    /**
     * Two ids that both start with the multi-lot building prefix match when the rest of either one
     * is contained in the other. For example, "BLD|ONLOT|X|Y" and "BLD|ONLOT|X" match because "X"
     * is contained in the first. All other ids must be equal.
     */
    private boolean isSameRealEstateId(String realEstateId1, String realEstateId2) {
        final String multipleLotBuildingPrefix = "BLD|ONLOT|";

        if (!StringUtils.isEmpty(realEstateId2) && realEstateId2.startsWith(multipleLotBuildingPrefix)) {
            if (!StringUtils.isEmpty(realEstateId1) && realEstateId1.startsWith(multipleLotBuildingPrefix)) {
                return realEstateId2.contains(realEstateId1.substring(multipleLotBuildingPrefix.length()))
                        || realEstateId1.contains(realEstateId2.substring(multipleLotBuildingPrefix.length()));
            }
        }
        return StringUtils.isEqual(realEstateId1, realEstateId2);
    }

    private boolean isSameByOwnershipId(ComparableToRealEstate property1, ComparableToRealEstate property2) {
        if (property1 == null || property2 == null) {
            return false;
        }
        // When a side has a certificate, its ownership certificate id comes from that certificate.
        // Otherwise it comes from the property itself. This lets an item without a certificate be
        // compared with one that has one.
        PropertyCertificate pc1 = EntityUtil.unproxy(property1.getPropertyCertificate());
        PropertyCertificate pc2 = EntityUtil.unproxy(property2.getPropertyCertificate());

        String ownershipId1 = null;
        String ownershipId2 = null;

        if (pc1 == null && pc2 != null) {
            ownershipId1 = property1.getOwnershipCertificateId();
            ownershipId2 = pc2.getOwnershipCertificateId();
        } else if (pc1 != null && pc2 == null) {
            ownershipId1 = pc1.getOwnershipCertificateId();
            ownershipId2 = property2.getOwnershipCertificateId();
        } else if (pc1 != null && pc2 != null) {
            ownershipId1 = pc1.getOwnershipCertificateId();
            ownershipId2 = pc2.getOwnershipCertificateId();
        } else {
            ownershipId1 = property1.getOwnershipCertificateId();
            ownershipId2 = property2.getOwnershipCertificateId();
        }
        return StringUtils.isEqual(ownershipId1, ownershipId2);
    }

    /**
     * Only cadastre values that are not empty overwrite the unit item's numbers, and each changed
     * item is saved.
     */
    private void refreshPledgeRegistryEntryNumbersOnMatchedReais(Map<RealEstateAssetItem, RealEstateAssetItem> matchReais, MethodExecutionContext ctx) {

        if (CollectionUtils.isEmpty(matchReais)) {
            return;
        }
        for (RealEstateAssetItem reai : matchReais.keySet()) {
            RealEstateAssetItem cadastreReai = matchReais.get(reai);
            if (cadastreReai != null && !StringUtils.isEmpty(cadastreReai.getPledgeRegistryEntryNumbers())) {
                reai.setPledgeRegistryEntryNumbers(cadastreReai.getPledgeRegistryEntryNumbers());
                this.save((AuditedEntity) reai, ctx);
            }
        }
    }

    // FU new realestate assetitem vs PC
    private void refreshPledgeRegistryEntryNumbersOnPCRealEstates(Map<PropertyCertificate, Set<RealEstateAssetItem>> pcMap, MethodExecutionContext ctx) {
        if (pcMap == null) {
            return;
        }

        // Each certificate real estate that exactly matches a candidate item takes that item's
        // pledge registry numbers and is saved.
        for (PropertyCertificate pc : pcMap.keySet()) {
            for (RealEstateAssetItem reai : pcMap.get(pc)) {
                for (RealEstate realEstate : propertyCertificateManager.getRealEstates(pc.getId())) {
                    if (realEstate.getRealEstateID() != null && isSameREAI(reai, realEstate, true)) {
                        realEstate.setPledgeRegistryEntryNumbers(reai.getPledgeRegistryEntryNumbers());
                        this.save((AuditedEntity) realEstate, ctx);
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first matched pair whose sets of pledge registry numbers differ. Pairs
     * without a cadastre item are skipped. An empty or null map gives false.
     */
    private boolean hasContainerMismatch(Map<RealEstateAssetItem, RealEstateAssetItem> matchReais) {
        if (CollectionUtils.isEmpty(matchReais)) {
            return false;
        }
        for (RealEstateAssetItem reai : matchReais.keySet()) {
            RealEstateAssetItem cadastreReai = matchReais.get(reai);
            if (cadastreReai == null) {
                continue;
            }
            if (reai.getPledgeRegistryEntryNumbersSet().equals(cadastreReai.getPledgeRegistryEntryNumbersSet())) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Exact only when at least one item matched and no certificate candidates, removable unit
     * items or missing items remain.
     */
    public boolean isExactMatch(CadastreSynchronizationComparisonDTO cadastreSyncData) {
        return !CollectionUtils.isEmpty(cadastreSyncData.getMatchReais()) && CollectionUtils.isEmpty(cadastreSyncData.getPcReais())
        		&& CollectionUtils.isEmpty(cadastreSyncData.getFuReais()) && CollectionUtils.isEmpty(cadastreSyncData.getMissingReais());
    }


}
