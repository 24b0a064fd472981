/*
 * Keeps copies of functional units attached to an ELNNV document and puts their property
 * certificates and related entities back on rollback. backup adds a copy to the document's
 * backupFunctionalUnits collection, with the original id held as the copy's transient id; that
 * collection is the only state shared between backup and rollback. rollback works through each
 * copy in two steps. prepare deletes and detaches what the current unit holds now. restore then
 * reattaches the copy's certificates, asset items, pledgers and pledges to the current unit, which
 * is reloaded by the transient id. The collection is cleared afterwards.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtection;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtectionREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.documents.ELNNVRollbackManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.valuation.evaluationRequest.FunctionalUnitCopyUtil;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.HashSet;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ELNNVRollbackManagerBean extends AbstractManager implements ELNNVRollbackManager {

    /**
     * The log category is the interface name, not the bean class.
     */
    private static final Logger logger = LoggerFactory.getLogger(ELNNVRollbackManager.class);

    /**
     * Does nothing when either argument is null. A unit is backed up at most once per document:
     * the match compares each existing copy's transient id with the unit's id, so calling this
     * twice for unit 42 adds a single copy.
     */
    public void backup(ELNNV elnnv, FunctionalUnit functionalUnit) {
        if (elnnv == null || functionalUnit == null) {
            return;
        }
        // we should backup functional unit only if not already backed up
        if (!elnnv.getBackupFunctionalUnits().stream().anyMatch(fu -> fu.getTransientId().equals(functionalUnit.getId()))) {
            try {
                logger.info(String.format("ELNNV - BACKING UP functional unit: %s", functionalUnit.getAssetId()));
                elnnv.getBackupFunctionalUnits().add(backupFunctionalUnit(functionalUnit));
                logger.info("ELNNV - backup DONE");
            } catch (Exception e) {
                logger.error(e.getMessage());
                e.printStackTrace();
                // Any failure during copying is logged and rethrown as an IllegalStateException
                // that carries the asset id and the original cause.
                throw new IllegalStateException(String.format("ELNNV - backup failed for functional unit: %s", functionalUnit.getAssetId()), e);
            }
        }
    }

    /**
     * The property names given to cloneBean are left out of the shallow clone, so the copy does
     * not share those associations with the original. FunctionalUnitCopyUtil then fills the copy
     * from the reloaded original.
     */
    private FunctionalUnit backupFunctionalUnit(FunctionalUnit functionalUnit) throws Exception {
        if (functionalUnit == null) {
            return null;
        }

        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        FunctionalUnit functionalUnitCopy = BeanUtils.cloneBean(functionalUnit, new String[] { "realEstatePledgers", "assetItems", "insurances",
                "assetAllResults", "assetHistoryRecords", "collateralAssetChangeItem", "costs", "loanAssetAllResults", "notifications", "realizations", "thirdPartyPledges", "valuations",
                "actualValuation", "actualResult", "emitter", "remitter", "avals", "debtors", "endorsements", "otherAssetOwners", "owner", "subdebtors", "bankAccounts", "assetOwners",
                "accountOvner", "bank", "blockedFor", "blockedAt", "insured", "securityCustodian", "owner", "provider", "guaranteeIssuer", "issuers", "accountBlockages",
                "modelingAssetRelations", "allocationCluster", "migratedPropertyCertificates", "valuationHistoryRecords", "propertyCertificates", "documents", "reductions",
                "cadastreSynchronizations" });
        // Clearing the id makes the copy a new, unsaved object rather than a second reference to
        // the stored row.
        functionalUnitCopy.setId(null);
        // the copy keeps the state and identifying data of the original, the original id is kept as transient id
        functionalUnitCopy.setState(functionalUnit.getState());
        functionalUnitCopy.setAssetId(functionalUnit.getAssetId());
        // Monitoring and valuation flags are reset and the last evaluation date is cleared, so the
        // copy does not claim a valid valuation or monitoring.
        functionalUnitCopy.setValidMonitoring(false);
        functionalUnitCopy.setValidValuation(false);
        functionalUnitCopy.setDescription(functionalUnit.getDescription());
        functionalUnitCopy.setDateOfLastEvaluation(null);
        functionalUnitCopy.setTransientId(functionalUnit.getId());

        // The copy step reads from the instance loaded by id, not from the object the caller
        // passed in.
        functionalUnit = find(FunctionalUnit.class, functionalUnit.getId());
        new FunctionalUnitCopyUtil(getCrudManager(), businessEntityManager, true).executeCopy(functionalUnit, functionalUnitCopy);
        // The id is cleared again after executeCopy, so the returned copy carries no id whatever
        // the copy step left on it.
        functionalUnitCopy.setId(null);
        return functionalUnitCopy;
    }

    /**
     * Does nothing for a null document or an empty backup collection. Backups are processed in
     * collection order and then removed, so a second call right after the first finds nothing to
     * do.
     */
    public void rollback(ELNNV elnnv, MethodExecutionContext executionContext) {
        if (elnnv == null || CollectionUtils.isEmpty(elnnv.getBackupFunctionalUnits())) {
            return;
        }
        logger.info("ELNNV - ROLLING BACK changes...");
        elnnv.getBackupFunctionalUnits().forEach((fu) -> rollback(elnnv, fu, executionContext));
        elnnv.getBackupFunctionalUnits().clear();
        logger.info("ELNNV - rollback DONE...");
    }

    /**
     * prepare must run before restore. The flush writes prepare's deletions to the database, and
     * the clear detaches every managed entity, so restore loads the current unit fresh instead of
     * using stale instances.
     */
    private void rollback(ELNNV elnnv, FunctionalUnit fu, MethodExecutionContext executionContext) {
        logger.info(String.format("ELNNV - preparing rollback for functional unit: %s", fu.getAssetId()));
        prepare(elnnv, fu, executionContext);
        getEntityManager().flush();
        getEntityManager().clear();

        logger.info(String.format("ELNNV - rolling back functional unit: %s", fu.getAssetId()));
        restore(fu, executionContext);
        logger.info("ELNNV - rollback done for fu...");
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void prepare(ELNNV elnnv, FunctionalUnit fu, MethodExecutionContext executionContext) {
        PropertyCertificateManager propertyCertificateManager = EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);

        FunctionalUnit functionalUnitCurrent = find(FunctionalUnit.class, fu.getTransientId());

        // delete actual pcs
        Set<PropertyCertificate> pcs = new HashSet<>();
        // The certificates are copied into a separate set, so the loop does not iterate the unit's
        // own collection while deletePCWithoutValidation runs.
        pcs.addAll(functionalUnitCurrent.getPropertyCertificates());
        for (PropertyCertificate pc : pcs) {
            propertyCertificateManager.deletePCWithoutValidation(pc, executionContext);
        }

        // The unit is reloaded after the deletions, so the clearing below works on its state as it
        // is after those deletions.
        functionalUnitCurrent = find(FunctionalUnit.class, fu.getTransientId());

        // delete potential pc orphans
        functionalUnitCurrent.getPropertyCertificates().clear();
        functionalUnitCurrent.getRealEstatePledgers().clear();
        // Each asset item's history records are cleared before the item list itself is emptied.
        functionalUnitCurrent.getAssetItems().forEach((ai) -> ai.getAssetItemHistoryRecords().clear());
        functionalUnitCurrent.getAssetItems().clear();
        functionalUnitCurrent.getThirdPartyPledges().clear();
        // The unit is saved with empty certificate, pledger, asset item and pledge collections,
        // ready for restore to refill them.
        save(functionalUnitCurrent, executionContext);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void restore(FunctionalUnit fuForRestore, MethodExecutionContext executionContext) {
        FunctionalUnit functionalUnitCurrent = find(FunctionalUnit.class, fuForRestore.getTransientId());
        functionalUnitCurrent.setCadastreTerritory(fuForRestore.getCadastreTerritory());
        functionalUnitCurrent.setCity(fuForRestore.getCity());
        functionalUnitCurrent.setRegion(fuForRestore.getRegion());
        functionalUnitCurrent.setZipCode(fuForRestore.getZipCode());

        for (PropertyCertificate pc : fuForRestore.getPropertyCertificates()) {
            PropertyCertificateDocument document = pc.getDocument();
            if (document != null) {
                save(document, executionContext);
            }

            for (RealEstateAssetItem rea : pc.getRealEstateAssetItems()) {
                // Each asset item is pointed at the live unit and added to its collection on both
                // sides before being saved.
                rea.setAsset(functionalUnitCurrent);
                functionalUnitCurrent.getAssetItems().add(rea);

                save(rea, executionContext);
                for (RealEstateRelationshipREAI reRelFrom : rea.getRealEstateRelFrom()) {
                    save(reRelFrom, executionContext);
                }

                for (RealEstateProtectionREAI reaiProtectionsReai : rea.getReProtectionsReai()) {
                    save(reaiProtectionsReai, executionContext);
                }

                for (RealEstatePledger realEstatePledger : rea.getRealEstatePledgers()) {
                    RealEstateShare shareFull = realEstatePledger.getCadastreREShare();
                    if (shareFull != null) {
                        CadastreRealEstateShareOwner shareOwner1 = shareFull.getShareOwner1();
                        if (shareOwner1 != null) {
                            for (CadastreREOwnerPostalAddress address : shareOwner1.getPostalAddresses()) {
                                save(address, executionContext);
                            }
                            save(shareOwner1, executionContext);
                        }
                        CadastreRealEstateShareOwner shareOwner2 = shareFull.getShareOwner2();
                        if (shareOwner2 != null) {
                            for (CadastreREOwnerPostalAddress address : shareOwner2.getPostalAddresses()) {
                                save(address, executionContext);
                            }
                            save(shareOwner2, executionContext);
                        }
                        save(shareFull, executionContext);
                    }
                    for (PrnRealEstatePledgeContainer container : realEstatePledger.getContainers()) {
                        // The container is reloaded by id, so the pledger link is added to the
                        // managed instance rather than to the copy held in the backup.
                        container = find(PrnRealEstatePledgeContainer.class, container.getId());
                        container.getPrnRealEstatePledgerLinks().add(realEstatePledger);
                        save(container, executionContext);
                    }
                    realEstatePledger.setFunctionalUnit(functionalUnitCurrent);
                    functionalUnitCurrent.getRealEstatePledgers().add(realEstatePledger);
                    save(realEstatePledger, executionContext);
                }
            }
            for (RealEstate re : pc.getRealEstates()) {
                for (RealEstateRelationship reRelFrom : re.getRealEstateRelFrom()) {
                    save(reRelFrom, executionContext);
                }

                for (RealEstateRelationship reRelTo : re.getRealEstateRelTo()) {
                    save(reRelTo, executionContext);
                }

                for (RealEstateBuildingNumber cadastreBuildingNumber : re.getCadastreBuildingNumbers()) {
                    save(cadastreBuildingNumber, executionContext);
                }
                for (RealEstateProtection reProtection : re.getRealEstateProtections()) {
                    save(reProtection, executionContext);
                }

                save(re, executionContext);
            }

            for (PropertyCertificateEntry entry : pc.getPropertyCertEntries()) {
                ThirdPartyPledge thirdPartyPledge = entry.getThirdPartyPledge();
                if (thirdPartyPledge != null) {
                    ThirdPartyPledger thirdPartyPledger = thirdPartyPledge.getThirdPartyPledger();
                    if (thirdPartyPledger != null) {
                        save(thirdPartyPledger, executionContext);
                    }

                    // The pledge is moved onto the live unit on both sides of the association
                    // before it is saved.
                    thirdPartyPledge.setCollateralAsset(functionalUnitCurrent);
                    functionalUnitCurrent.getThirdPartyPledges().add(thirdPartyPledge);
                    save(thirdPartyPledge, executionContext);
                }

                save(entry, executionContext);
            }

            // The certificate is saved last in this loop, after its document, asset items, real
            // estates and entries.
            pc.setFunctionalUnit(functionalUnitCurrent);
            functionalUnitCurrent.getPropertyCertificates().add(pc);
            pc = save(pc, executionContext);
        }

        // reattach the backed up asset items to the current functional unit
        functionalUnitCurrent.getAssetItems().addAll(fuForRestore.getAssetItems());
        functionalUnitCurrent.getAssetItems().forEach((ai) -> ai.setAsset(functionalUnitCurrent));
        // The backup's collections are set to null once their contents have moved to the live
        // unit, so the backup object no longer references the reattached entities.
        fuForRestore.setAssetItems(null);
        fuForRestore.setPropertyCertificates(null);
        fuForRestore.setRealEstatePledgers(null);
        fuForRestore.setThirdPartyPledges(null);

        save(functionalUnitCurrent, executionContext);
        // The flush writes the restored unit, and the clear detaches everything before the next
        // backup is processed.
        getEntityManager().flush();
        getEntityManager().clear();
    }
}
