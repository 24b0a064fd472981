/*
 * Deep-copies the entity graph around a functional unit onto a partially cloned functional unit.
 * The graph covers property certificates with their documents, entries, real estates and share
 * owners, real estate asset items with their child records, third-party pledges and real estate
 * pledgers. Each copy method first asks lookupEntity whether the source was already copied; only
 * if not does it build a new instance, queue it in entitiesToSave and then walk the children, so
 * cyclic paths between certificates, entries, real estates, shares and owners end at the queued
 * copy. addToEntitiesToBeSaved keeps the queue in save order, with each copy just after or just
 * before its container, and moves the copy's id into its transient id. executeCopy drives the
 * walk, saves the queue in order, saves the clone and flushes.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtection;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtectionREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunctionalUnitCopyExecutor {
    private CrudManager crudManager;
    private BusinessEntityManager businessEntityManager;
    private MethodExecutionContext executionContext;
    /**
     * When false, executeCopy skips the functional unit's own asset items; items reached through
     * property certificates are copied either way, since copyPropertyCertificate walks them
     * unconditionally.
     */
    private boolean assetItemsNeeded;

    /**
     * Wraps a queued copy with the key used for deduplication and positioning: the descriptor id
     * plus the id the entity had when wrapped, or its transient id when that id is already null.
     * Because the key is captured in the constructor, it stays stable after addToEntitiesToBeSaved
     * nulls the entity's id.
     */
    private static class IdentifiableEntity<T extends CSDynamicBaseEntity> {
        private Long id;
        private String descriptorId;
        private T entity;

        public IdentifiableEntity(T entity) {
            this.entity = entity;
            // A copy whose id was swapped has id null and its former id as transient id, so
            // wrapping it again gives the same key; a copy holding id 42 wraps as 42 both before
            // and after the swap.
            this.id = entity.getId() != null ? entity.getId() : entity.getTransientId();
            this.descriptorId = entity.getBusinessEntityDescriptorId();
        }

        public T getEntity() {
            return entity;
        }

        public String getDescriptorId() {
            return descriptorId;
        }

        public Long getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IdentifiableEntity)) return false;

            IdentifiableEntity that = (IdentifiableEntity) o;

            // Two wrappers are equal when descriptor id and key id match, whichever entity
            // instance they hold; List.contains and List.indexOf in addToEntitiesToBeSaved depend
            // on this.
            if (!descriptorId.equals(that.descriptorId)) return false;
            if (!id.equals(that.id)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so wrappers with equal keys hash alike.
            int result = id.hashCode();
            result = 31 * result + descriptorId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("[%s] id=%s", descriptorId, (id + ""));
        }
    }

    /**
     * Copies in the order they will be saved; the same list is the memo that lookupEntity scans,
     * and it is never cleared, so lookups see every copy queued since construction.
     */
    private List<IdentifiableEntity> entitiesToSave = Lists.newArrayList();

    public FunctionalUnitCopyExecutor(CrudManager crudManager, BusinessEntityManager businessEntityManager, MethodExecutionContext executionContext, boolean assetItemsNeeded) {
        this.crudManager = crudManager;
        this.businessEntityManager = businessEntityManager;
        this.executionContext = executionContext;
        this.assetItemsNeeded = assetItemsNeeded;
    }

    public FunctionalUnit executeCopy(FunctionalUnit originalFunctionalUnit, FunctionalUnit partiallyClonedAsset) throws Exception {
        // The property certificates are read from this freshly found instance, while the asset
        // items, third-party pledges and pledgers further down are read from the passed
        // originalFunctionalUnit.
        FunctionalUnit functionalUnit = crudManager.find(FunctionalUnit.class, originalFunctionalUnit.getId());

        //copy PropertyCertificates
        Set<PropertyCertificate> propertyCertificates = functionalUnit.getPropertyCertificates();
        if (propertyCertificates != null) {
            for (PropertyCertificate propertyCertificate : propertyCertificates) {
                // Each certificate is found again by id, and the found instance is the one copied.
                propertyCertificate = crudManager.find(PropertyCertificate.class, propertyCertificate.getId());
                // The copy is queued inside copyPropertyCertificate and points to the clone
                // through setFunctionalUnit, so the returned copy is not needed here.
                copyPropertyCertificate(partiallyClonedAsset, propertyCertificate);
            }
        } else {
            // A null certificate set on the original becomes a null set on the clone.
            partiallyClonedAsset.setPropertyCertificates(null);
        }




        // Evaluation requests, shared-item and impacted-unit links and valuation history are not
        // carried over to the clone.
        partiallyClonedAsset.setActualEvaluationRequest(null);
        partiallyClonedAsset.setHasSharedItemsWith(null);
        partiallyClonedAsset.setImpactedFUs(null);
        partiallyClonedAsset.setEvaluationRequest(null);
        partiallyClonedAsset.getValuationHistoryRecords().clear();

        // Items already copied through a certificate are found by lookupEntity and returned
        // unchanged, so only items not yet copied are queued here, and each goes to the front of
        // the queue because no certificate copy is passed.
        if (assetItemsNeeded) {
            //copy RealEstateAssetItems
            Set<CollateralAssetItem> realEstateAssetItems = originalFunctionalUnit.getAssetItems();
            if (realEstateAssetItems != null) {
                for (CollateralAssetItem collateralAssetItem : realEstateAssetItems) {
                    RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) collateralAssetItem;
                    copyRealEstateAssetItem(partiallyClonedAsset, null, realEstateAssetItem);
                }
            } else {
                // When the original's item set is null, the clone's items are emptied.
                partiallyClonedAsset.getAssetItems().clear();
            }
        }

        //copy ThirdPartyPledges
        for (ThirdPartyPledge thirdPartyPledge : originalFunctionalUnit.getThirdPartyPledges()) {
            // The pledge copy leaves out the certificate entry, collateral asset and pledger, then
            // is tied to the clone and gets its own pledger copy.
            ThirdPartyPledge copyThirdPartyPledge = new ThirdPartyPledge();
            BeanUtils.copyProperties(copyThirdPartyPledge, thirdPartyPledge, new String[] {
                    "propertyCertificateEntry",
                    "collateralAsset",
                    "thirdPartyPledger"
            });
            copyThirdPartyPledge.setCollateralAsset(partiallyClonedAsset);

            if (thirdPartyPledge.getThirdPartyPledger() != null) {
                // The pledger copy is only attached to the pledge, not queued on its own, and its
                // id, partner role, pledge link and signature sections are left out of the copy.
                ThirdPartyPledger pledger = new ThirdPartyPledger();
                BeanUtils.copyProperties(pledger, thirdPartyPledge.getThirdPartyPledger(), new String[] {
                        "id",
                        "thirdPartyPledge",
                        "partnerRole",
                        "prnSignatureSections"
                });
                copyThirdPartyPledge.setThirdPartyPledger(pledger);
            }

            // The clone is never put in the queue, so the container lookup misses and the pledge
            // copy is appended.
            addToEntitiesToBeSaved(copyThirdPartyPledge, partiallyClonedAsset, true);
        }

        Set<RealEstatePledger> pledgers = originalFunctionalUnit.getRealEstatePledgers();
        if (pledgers != null) {
            for (RealEstatePledger pledger : pledgers) {
                // Null item and certificate copies mean a pledger already copied through an asset
                // item keeps that item link and only gets the clone as functional unit, while a
                // pledger copied fresh here gets no share copy.
                copyRealEstatePledger(partiallyClonedAsset, true, partiallyClonedAsset, null, null, pledger);
            }
        }

        // Unwraps the queue into a plain entity list that keeps the collected save order.
        List<CSDynamicBaseEntity> entities = Lists.newArrayList(Lists.transform(entitiesToSave, new Function<IdentifiableEntity, CSDynamicBaseEntity>() {
            @Override
            public CSDynamicBaseEntity apply(IdentifiableEntity input) {
                return input.getEntity();
            }
        }));

        //persisting in the collected order
        for (CSDynamicBaseEntity entity : entities) {
            // A certificate document sits just before its certificate in the queue, so the
            // certificate is saved first, right before the document that references it.
            if (entity instanceof PropertyCertificateDocument) {
                crudManager.save((AuditedEntity) ((PropertyCertificateDocument) entity).getPropertyCertificate(), executionContext);
            }
            crudManager.save((AuditedEntity) entity, executionContext);

        }

        // The clone's collateral links, documents and asset history are reset, and the clone is
        // saved only after everything in the queue.
        partiallyClonedAsset.setCollaterals(null);
        partiallyClonedAsset.setCollateralAsset(null);
        partiallyClonedAsset.getDocuments().clear();
        partiallyClonedAsset.setAssetHistoryRecords(new HashSet<>());
        // The instance returned by save replaces the local reference and is what the caller
        // receives.
        partiallyClonedAsset = (FunctionalUnit) crudManager.save((AuditedEntity) partiallyClonedAsset, executionContext);

        // Flushing the entity manager sends the pending writes of this run to the database before
        // the copy is returned.
        crudManager.getEntityManager().flush();

        return partiallyClonedAsset;
    }

    /**
     * Returns the copy of a certificate, creating and queuing it on first request. The copy is
     * appended before its document, asset items, real estates, shares and entries are walked, so
     * when an entry or real estate leads back to this certificate, lookupEntity returns the queued
     * copy instead of recursing again.
     */
    protected PropertyCertificate copyPropertyCertificate(FunctionalUnit fuResult, PropertyCertificate propertyCertificate) throws Exception {

        // The lookup key is the source id; a hit is a copy whose wrapper was keyed with that same
        // id when it was queued.
        PropertyCertificate propertyCertificateCopy = (PropertyCertificate) lookupEntity(propertyCertificate.getBusinessEntityDescriptorId(), propertyCertificate.getId());

        if (propertyCertificateCopy == null) {
            propertyCertificateCopy = new PropertyCertificate();
            BeanUtils.copyProperties(propertyCertificateCopy, propertyCertificate, new String[]{"document", "functionalUnit", "realEstateAssetItems", "realEstates", "realEstateShares", "propertyCertEntries"});
            // Appended directly rather than through addToEntitiesToBeSaved, so it goes to the end
            // and its id is swapped further down, after the document has been placed relative to
            // it.
            entitiesToSave.add(new IdentifiableEntity(propertyCertificateCopy));
            propertyCertificateCopy.setFunctionalUnit(fuResult);

            // copy document
            if (propertyCertificate.getDocument() != null) {
                PropertyCertificateDocument documentCopy = new PropertyCertificateDocument();
                BeanUtils.copyProperties(documentCopy, propertyCertificate.getDocument(), new String[]{"propertyCertificate", "printingTemplateDefinition", "ownerInDms", "insurance", "assets", "collaterals", "taskNotificationDocuments"});
                // Owner in the document management system and insurance are kept out of the bulk
                // copy and then set to the same objects the source document holds.
                documentCopy.setOwnerInDms(propertyCertificate.getDocument().getOwnerInDms());
                documentCopy.setInsurance(propertyCertificate.getDocument().getInsurance());
                documentCopy.setPropertyCertificate(propertyCertificateCopy);
                // containingPersists false puts the document just before the certificate copy,
                // which the save loop in executeCopy relies on to save the certificate first.
                addToEntitiesToBeSaved(documentCopy, propertyCertificateCopy, false);
            }

            // The swap comes after the document was queued; the certificate's wrapper was built
            // while the copy still had its id, so later lookups and indexOf still match it.
            propertyCertificateCopy.setTransientId(propertyCertificateCopy.getId());
            propertyCertificateCopy.setId(null);

            //copy RealEstateAssetItems
            Set<RealEstateAssetItem> realEstateAssetItems = propertyCertificate.getRealEstateAssetItems();
            if (realEstateAssetItems != null && realEstateAssetItems.size() > 0) {
                for (RealEstateAssetItem realEstateAssetItem : realEstateAssetItems) {
                    // Each item copy goes right after the certificate copy, so with several items
                    // the one handled last ends up nearest the certificate.
                    copyRealEstateAssetItem(fuResult, propertyCertificateCopy, realEstateAssetItem);
                }
            }

            //copy RealEstates
            Set<RealEstate> propCertRealEstates = propertyCertificate.getRealEstates();
            if (propCertRealEstates != null) {
                // Real estate copies are queued after the certificate copy, and each one,
                // including copies that already existed, is pointed at this certificate copy.
                Set<RealEstate> propCertRealEstatesCopy = copyRealEstates(propertyCertificateCopy, propCertRealEstates, true, fuResult);
                for (RealEstate realEstate : propCertRealEstatesCopy) {
                    realEstate.setPropertyCertificate(propertyCertificateCopy);
                }
            }

            //copy RealEstateShares
            Set<RealEstateShare> realEstateShares = propertyCertificate.getRealEstateShares();
            if (realEstateShares != null) {
                for (RealEstateShare realEstateShare : realEstateShares) {
                    // No pledger copy is passed, so each share is placed right after the
                    // certificate copy.
                    copyRealEstateShare(propertyCertificateCopy, null, realEstateShare);
                }
            }

            //copy PropertyCertificateEntries
            Set<PropertyCertificateEntry> propertyCertificateEntrySet = propertyCertificate.getPropertyCertEntries();
            if (propertyCertificateEntrySet != null) {
                // Entry copies are queued after the certificate copy, and the returned set
                // replaces the copy's entry collection.
                Set<PropertyCertificateEntry> propertyCertificateEntrySetCopy = copyPropertyCertificateEntries(propertyCertificateCopy, propertyCertificateEntrySet, true, fuResult);
                propertyCertificateCopy.setPropertyCertEntries(propertyCertificateEntrySetCopy);

            }
        }
        return propertyCertificateCopy;
    }

    /**
     * Copies one asset item and its children, returning an existing copy unchanged when the item
     * was queued before. Child relationships, protections, building numbers, construction right
     * usages and lot evidence are each queued after the item copy and pointed back at it.
     */
    private RealEstateAssetItem copyRealEstateAssetItem(FunctionalUnit fuResult, PropertyCertificate propertyCertificateCopy, RealEstateAssetItem realEstateAssetItem) throws Exception {

        RealEstateAssetItem reAssetItemCopy = (RealEstateAssetItem) lookupEntity(realEstateAssetItem.getBusinessEntityDescriptorId(), realEstateAssetItem.getId());

        if (reAssetItemCopy == null) {
            BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntity(realEstateAssetItem.getClass());
            // The instance comes from the Java class that the business entity descriptor gives for
            // the source's runtime class, so subtypes such as ConstructionRightREAI and LotREAI
            // get a copy of the matching type; newInstance needs a public no-argument constructor.
            reAssetItemCopy = (RealEstateAssetItem) entityDescriptor.getJavaClass().newInstance();
            BeanUtils.copyProperties(reAssetItemCopy, realEstateAssetItem, new String[]{
                    "asset",
                    "assetItemHistoryRecords",
                    "evaluationRequest",
                    "reProtectionsReai",
                    "reBuildingNumReai",
                    "realEstatePledgers",
                    "propertyCertificate",
                    "realEstateRelFrom",
                    "consRightUsagesReai",
                    "lotSimEvidenceReai",
                    "prnRealEstateAdditionalDescContainers",
                    "prnRealEstatePledgeShareContainers"});

            if (CollectionUtils.isNotEmpty(realEstateAssetItem.getPrnRealEstateAdditionalDescContainers())) {
                // The source's additional description containers are added as the same objects, so
                // the copy and the source share those containers.
                reAssetItemCopy.getPrnRealEstateAdditionalDescContainers().addAll(realEstateAssetItem.getPrnRealEstateAdditionalDescContainers());
            }

            // With a certificate copy the item is placed right after it; without one it is
            // inserted at the front of the queue and its id is swapped here, because
            // addToEntitiesToBeSaved is not used on that path.
            if (propertyCertificateCopy != null) {
                addToEntitiesToBeSaved(reAssetItemCopy, propertyCertificateCopy, true);
            } else {
                entitiesToSave.add(0, new IdentifiableEntity(reAssetItemCopy));
                reAssetItemCopy.setTransientId(reAssetItemCopy.getId());
                reAssetItemCopy.setId(null);
            }
            reAssetItemCopy.setPropertyCertificate(propertyCertificateCopy);
            reAssetItemCopy.setAsset(fuResult);

            //copy realEstatePledgers
            Set<RealEstatePledger> realEstatePledgers = realEstateAssetItem.getRealEstatePledgers();
            if (realEstatePledgers != null) {
                // Pledger copies are placed after the item copy and point back to it and to
                // fuResult through their own links; the returned set is not stored on the item.
                copyRealEstatePledgers(reAssetItemCopy, realEstatePledgers, true, fuResult, reAssetItemCopy, propertyCertificateCopy);
            }

            //copy child entities - RealEstateRelationshipsREAI
            Set<RealEstateRelationshipREAI> realEstateRelationshipREAIs = realEstateAssetItem.getRealEstateRelFrom();
            if (realEstateRelationshipREAIs != null) {
                for (RealEstateRelationshipREAI realEstateRelationshipREAI : realEstateRelationshipREAIs) {
                    RealEstateRelationshipREAI realEstateRelationshipREAICopy = (RealEstateRelationshipREAI) lookupEntity(realEstateRelationshipREAI.getBusinessEntityDescriptorId(), realEstateRelationshipREAI.getId());

                    if (realEstateRelationshipREAICopy == null) {
                        realEstateRelationshipREAICopy = new RealEstateRelationshipREAI();
                        BeanUtils.copyProperties(realEstateRelationshipREAICopy, realEstateRelationshipREAI, new String[]{
                                "realEstateFrom",
                                "realEstateTo"
                        });
                        // Relationship copies are placed right after the item copy.
                        addToEntitiesToBeSaved(realEstateRelationshipREAICopy, reAssetItemCopy, true);

                        realEstateRelationshipREAICopy.setRealEstateFrom(reAssetItemCopy);
                        RealEstate realEstate = realEstateRelationshipREAI.getRealEstateTo();

                        if (realEstate != null) {
                            // The target is queued with containingIsOwner false, so unless it was
                            // copied earlier it lands just before the relationship that references
                            // it: [item, relationship] becomes [item, realEstate, relationship].
                            RealEstate realEstateCopy = copyRealEstate(realEstateRelationshipREAICopy, false, realEstate, fuResult);
                            realEstateRelationshipREAICopy.setRealEstateTo(realEstateCopy);
                        }
                    }
                }
            }

            //copy RealEstateProtectionsREAI
            Set<RealEstateProtectionREAI> realEstateProtectionREAIs = realEstateAssetItem.getReProtectionsReai();
            if (realEstateProtectionREAIs != null) {
                for (RealEstateProtectionREAI realEstateProtectionREAI : realEstateProtectionREAIs) {
                    RealEstateProtectionREAI realEstateProtectionREAICopy = (RealEstateProtectionREAI) lookupEntity(realEstateProtectionREAI.getBusinessEntityDescriptorId(), realEstateProtectionREAI.getId());

                    if (realEstateProtectionREAICopy == null) {
                        // Protections and building numbers below only need the back reference to
                        // the item copy, and each is placed right after it.
                        realEstateProtectionREAICopy = new RealEstateProtectionREAI();
                        BeanUtils.copyProperties(realEstateProtectionREAICopy, realEstateProtectionREAI, new String[]{
                                "realEstateAssetItem"
                        });

                        addToEntitiesToBeSaved(realEstateProtectionREAICopy, reAssetItemCopy, true);
                        realEstateProtectionREAICopy.setRealEstateAssetItem(reAssetItemCopy);
                    }
                }
            }

            //copy child entities - RealEstateBuildingNumbersREAI
            Set<RealEstateBuildingNumberREAI> realEstateBuildingNumberREAIs = realEstateAssetItem.getReBuildingNumReai();
            if (realEstateBuildingNumberREAIs != null) {
                for (RealEstateBuildingNumberREAI realEstateBuildingNumberREAI : realEstateBuildingNumberREAIs) {
                    RealEstateBuildingNumberREAI realEstateBuildingNumberREAICopy = (RealEstateBuildingNumberREAI) lookupEntity(realEstateBuildingNumberREAI.getBusinessEntityDescriptorId(), realEstateBuildingNumberREAI.getId());

                    if (realEstateBuildingNumberREAICopy == null) {
                        realEstateBuildingNumberREAICopy = new RealEstateBuildingNumberREAI();
                        BeanUtils.copyProperties(realEstateBuildingNumberREAICopy, realEstateBuildingNumberREAI, new String[]{
                                "realEstateAssetItem"
                        });

                        addToEntitiesToBeSaved(realEstateBuildingNumberREAICopy, reAssetItemCopy, true);
                        realEstateBuildingNumberREAICopy.setRealEstateAssetItem(reAssetItemCopy);
                    }
                }
            }

            // Construction rights also carry usages; each usage copy is queued after the item copy
            // and pointed at it through the cast copy.
            if (realEstateAssetItem instanceof ConstructionRightREAI) {
                ConstructionRightREAI constructionRightREAI = (ConstructionRightREAI) realEstateAssetItem;
                Set<ConstructionRightUsageREAI> constructionRightUsageREAIs = constructionRightREAI.getConsRightUsagesReai();

                if (constructionRightUsageREAIs != null) {
                    for (ConstructionRightUsageREAI constructionRightUsageREAI : constructionRightUsageREAIs) {
                        ConstructionRightUsageREAI constructionRightUsageREAICopy = (ConstructionRightUsageREAI) lookupEntity(constructionRightUsageREAI.getBusinessEntityDescriptorId(), constructionRightUsageREAI.getId());

                        if (constructionRightUsageREAICopy == null) {
                            constructionRightUsageREAICopy = new ConstructionRightUsageREAI();
                            BeanUtils.copyProperties(constructionRightUsageREAICopy, constructionRightUsageREAI, new String[]{"constructionRight"});
                            addToEntitiesToBeSaved(constructionRightUsageREAICopy, reAssetItemCopy, true);

                            constructionRightUsageREAICopy.setConstructionRight((ConstructionRightREAI) reAssetItemCopy);
                        }
                    }
                }
            }

            // A lot's simplified evidence is a single child; it is attached to the lot copy
            // whether it was found in the queue or created now.
            if (realEstateAssetItem instanceof LotREAI) {
                LotREAI lotREAI = (LotREAI) realEstateAssetItem;

                LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAI = lotREAI.getLotSimEvidenceReai();
                if (lotSimplifiedEvidenceREAI != null) {
                    LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAICopy = (LotSimplifiedEvidenceREAI) lookupEntity(lotSimplifiedEvidenceREAI.getBusinessEntityDescriptorId(), lotSimplifiedEvidenceREAI.getId());

                    if (lotSimplifiedEvidenceREAICopy == null) {
                        lotSimplifiedEvidenceREAICopy = new LotSimplifiedEvidenceREAI();
                        BeanUtils.copyProperties(lotSimplifiedEvidenceREAICopy, lotSimplifiedEvidenceREAI, new String[]{"lotReai"});
                        addToEntitiesToBeSaved(lotSimplifiedEvidenceREAICopy, reAssetItemCopy, true);
                        lotSimplifiedEvidenceREAICopy.setLotReai((LotREAI) reAssetItemCopy);
                    }
                    ((LotREAI) reAssetItemCopy).setLotSimEvidenceReai(lotSimplifiedEvidenceREAICopy);
                }
            }
        }
        return reAssetItemCopy;
    }

    /**
     * Copies a share once. With a pledger copy the share is queued just before the pledger,
     * otherwise right after the certificate copy. The share is queued before its owners are
     * copied, so an owner that points back at this share gets the queued copy from lookupEntity.
     */
    protected RealEstateShare copyRealEstateShare(PropertyCertificate propertyCertificateCopy, RealEstatePledger realEstatePledgerCopy, RealEstateShare realEstateShare) throws Exception {
        RealEstateShare realEstateShareCopy = (RealEstateShare) lookupEntity(realEstateShare.getBusinessEntityDescriptorId(), realEstateShare.getId());

        if (realEstateShareCopy == null) {
            realEstateShareCopy = new RealEstateShare();
            BeanUtils.copyProperties(realEstateShareCopy, realEstateShare, new String[]{"shareOwner1", "shareOwner2", "realEstatePledgers", "propertyCertificate"});

            if (realEstatePledgerCopy != null) {
                addToEntitiesToBeSaved(realEstateShareCopy, realEstatePledgerCopy, false);
            } else {
                addToEntitiesToBeSaved(realEstateShareCopy, propertyCertificateCopy, true);
            }

            //copy ShareOwner
            CadastreRealEstateShareOwner shareOwner1Copy = copyShareOwner(realEstateShareCopy, realEstateShare.getShareOwner1(), propertyCertificateCopy);
            realEstateShareCopy.setShareOwner1(shareOwner1Copy);

            CadastreRealEstateShareOwner shareOwner2Copy = copyShareOwner(realEstateShareCopy, realEstateShare.getShareOwner2(), propertyCertificateCopy);
            realEstateShareCopy.setShareOwner2(shareOwner2Copy);
            realEstateShareCopy.setPropertyCertificate(propertyCertificateCopy);
            // Pledger links are not carried on the share copy; copyRealEstatePledger ties a share
            // to its pledger from the pledger side.
            realEstateShareCopy.setRealEstatePledgers(null);
        }
        return realEstateShareCopy;
    }

    /**
     * Returns the copies of the given entries in a new set, whether made now or already queued;
     * containingIsOwner decides whether new copies go just after (true) or just before (false)
     * containingEntity.
     */
    protected Set<PropertyCertificateEntry> copyPropertyCertificateEntries(CSDynamicBaseEntity containingEntity, Set<PropertyCertificateEntry> propertyCertificateEntrySet, boolean containingIsOwner, FunctionalUnit fuResult) throws Exception {
        Set<PropertyCertificateEntry> propertyCertificateEntrySetCopy = new HashSet<>();

        for (PropertyCertificateEntry propertyCertificateEntry : propertyCertificateEntrySet) {
            PropertyCertificateEntry propertyCertificateEntryCopy = (PropertyCertificateEntry) lookupEntity(propertyCertificateEntry.getBusinessEntityDescriptorId(), propertyCertificateEntry.getId());

            if (propertyCertificateEntryCopy == null) {
                propertyCertificateEntryCopy = new PropertyCertificateEntry();
                BeanUtils.copyProperties(propertyCertificateEntryCopy, propertyCertificateEntry, new String[]{"realEstates", "propertyCertificate", "thirdPartyPledge"});
                addToEntitiesToBeSaved(propertyCertificateEntryCopy, containingEntity, containingIsOwner);

                //copy RealEstates
                Set<RealEstate> propCertEntryRealEstates = propertyCertificateEntry.getRealEstates();
                if (propCertEntryRealEstates != null) {
                    // The real estate copies are queued after the entry copy; the returned set is
                    // not stored on the entry.
                    copyRealEstates(propertyCertificateEntryCopy, propCertEntryRealEstates, true, fuResult);
                }

                //copy propertyCertificate
                PropertyCertificate propertyCertificate = propertyCertificateEntry.getPropertyCertificate();
                if (propertyCertificate != null) {
                    // When the entry's certificate is the one currently being copied, lookupEntity
                    // returns its queued copy and the recursion ends there.
                    PropertyCertificate propertyCertificateCopy = copyPropertyCertificate(fuResult, propertyCertificate);
                    propertyCertificateEntryCopy.setPropertyCertificate(propertyCertificateCopy);
                }

                propertyCertificateEntryCopy.setThirdPartyPledge(null);
            }
            propertyCertificateEntrySetCopy.add(propertyCertificateEntryCopy);
            // When the container is a certificate, the entry is pointed at it; this overrides the
            // certificate set above and also applies to entries that were already queued.
            if (containingEntity instanceof PropertyCertificate) {
                propertyCertificateEntryCopy.setPropertyCertificate(((PropertyCertificate) containingEntity));
            }
        }
        return propertyCertificateEntrySetCopy;
    }

    /**
     * Returns null for a null owner, otherwise its copy. Organization owners are copied as
     * organizations and every other owner as a person. The owner is queued after the share before
     * its two shares are walked, so a share pointing back at this owner reaches the queued copy.
     */
    protected CadastreRealEstateShareOwner copyShareOwner(RealEstateShare realEstateShare, CadastreRealEstateShareOwner shareOwner, PropertyCertificate propertyCertificateCopy) throws Exception {
        if (shareOwner != null) {
            CadastreRealEstateShareOwner shareOwnerCopy = (CadastreRealEstateShareOwner) lookupEntity(shareOwner.getBusinessEntityDescriptorId(), shareOwner.getId());

            if (shareOwnerCopy == null) {
                if (shareOwner instanceof CadastreREShareOwnerOrganization) {
                    shareOwnerCopy = new CadastreREShareOwnerOrganization();
                } else {
                    shareOwnerCopy = new CadastreREShareOwnerPerson();
                }
                BeanUtils.copyProperties(shareOwnerCopy, shareOwner, new String[]{"realEstateShare1", "realEstateShare2", "postalAddresses"});
                addToEntitiesToBeSaved(shareOwnerCopy, realEstateShare, true);

                //copy RealEstateShare1
                RealEstateShare realEstateShare1 = shareOwner.getRealEstateShare1();
                if (realEstateShare1 != null) {
                    // The owner's shares are copied with no pledger, so any share not yet queued
                    // goes right after the certificate copy.
                    RealEstateShare realEstateShare1Copy = copyRealEstateShare(propertyCertificateCopy, null, realEstateShare1);
                    shareOwnerCopy.setRealEstateShare1(realEstateShare1Copy);
                }

                //copy RealEstateShare2
                RealEstateShare realEstateShare2 = shareOwner.getRealEstateShare2();
                if (realEstateShare2 != null) {
                    RealEstateShare realEstateShare2Copy = copyRealEstateShare(propertyCertificateCopy, null, realEstateShare2);
                    shareOwnerCopy.setRealEstateShare2(realEstateShare2Copy);
                }

                //copy PostalAddess
                Set<CadastreREOwnerPostalAddress> postalAddresses = shareOwner.getPostalAddresses();
                if (postalAddresses != null) {
                    for (CadastreREOwnerPostalAddress postalAddress : postalAddresses) {
                        CadastreREOwnerPostalAddress postalAddressCopy = (CadastreREOwnerPostalAddress) lookupEntity(postalAddress.getBusinessEntityDescriptorId(), postalAddress.getId());

                        // Addresses are copied in full, pointed at the owner copy and placed after
                        // it; the owner copy's own postalAddresses collection is not filled here.
                        if (postalAddressCopy == null) {
                            postalAddressCopy = new CadastreREOwnerPostalAddress();
                            BeanUtils.copyProperties(postalAddressCopy, postalAddress);
                            postalAddressCopy.setShareOwner(shareOwnerCopy);
                            addToEntitiesToBeSaved(postalAddressCopy, shareOwnerCopy, true);
                        }
                    }
                }
            }
            return shareOwnerCopy;
        } else {
            return null;
        }

    }

    /**
     * Copies each real estate into a new set; a null input gives an empty set.
     */
    protected Set<RealEstate> copyRealEstates(CSDynamicBaseEntity containingEntity, Set<RealEstate> realEstates, boolean containingIsOwner, FunctionalUnit fuResult) throws Exception {
        Set<RealEstate> realEstatesCopy = new HashSet<>();
        if (realEstates != null) {
            for (RealEstate realEstate : realEstates) {
                RealEstate realEstateCopy = copyRealEstate(containingEntity, containingIsOwner, realEstate, fuResult);
                realEstatesCopy.add(realEstateCopy);
            }
        }
        return realEstatesCopy;
    }

    /**
     * Copies one real estate with its building numbers, protections, outgoing relationships,
     * certificate entries and certificate, returning an existing copy when the source was queued
     * before. The new instance comes from the source's newInstance, and the values are read from
     * the object that CSCollateralRuleContainer.getImplementation returns for the source.
     */
    private RealEstate copyRealEstate(CSDynamicBaseEntity containingEntity, boolean containingIsOwner, RealEstate realEstate, FunctionalUnit fuResult) throws Exception {
        RealEstate realEstateCopy = (RealEstate) lookupEntity(realEstate.getBusinessEntityDescriptorId(), realEstate.getId());

        if (realEstateCopy == null) {
            realEstateCopy = realEstate.newInstance();
            BeanUtils.copyProperties(realEstateCopy, CSCollateralRuleContainer.getImplementation(realEstate), new String[]{
                    "realEstateRelFrom",
                    "realEstateReaiRelTo",
                    "realEstateRelTo",
                    "propertyCertificate",
                    "propertyCertEntries",
                    "realEstateProtections",
                    "cadastreBuildingNumbers",
                    "lotSimplifiedEvidence",
                    "constructionRightUsages"
            });
            // Queued before its children, so paths back to this real estate through relationships,
            // entries or the certificate end at this copy.
            addToEntitiesToBeSaved(realEstateCopy, containingEntity, containingIsOwner);

            Set<RealEstateBuildingNumber> cadastreBuildingNumbers = realEstate.getCadastreBuildingNumbers();
            if (cadastreBuildingNumbers != null) {
                for (RealEstateBuildingNumber realEstateBuildingNumber : cadastreBuildingNumbers) {
                    // Building numbers and protections are created without lookupEntity; a repeat
                    // is skipped only by the contains check in addToEntitiesToBeSaved.
                    RealEstateBuildingNumber realEstateBuildingNumberCopy = new RealEstateBuildingNumber();
                    BeanUtils.copyProperties(realEstateBuildingNumberCopy, realEstateBuildingNumber);
                    addToEntitiesToBeSaved(realEstateBuildingNumberCopy, realEstateCopy, true);

                    realEstateBuildingNumberCopy.setRealEstate(realEstateCopy);
                }
            }

            //copy RealEstateProtection
            Set<RealEstateProtection> realEstateProtections = realEstate.getRealEstateProtections();
            if (realEstateProtections != null) {
                for (RealEstateProtection realEstateProtection : realEstateProtections) {
                    RealEstateProtection realEstateProtectionCopy = new RealEstateProtection();
                    BeanUtils.copyProperties(realEstateProtectionCopy, realEstateProtection);
                    realEstateProtectionCopy.setRealEstate(realEstateCopy);
                    addToEntitiesToBeSaved(realEstateProtectionCopy, realEstateCopy, true);
                }
            }

            Set<RealEstateRelationship> realEstateRelationshipsFrom = realEstate.getRealEstateRelFrom();
            if (realEstateRelationshipsFrom != null) {
                for (RealEstateRelationship realEstateRelationship : realEstateRelationshipsFrom) {

                    RealEstateRelationship realEstateRelationshipCopy = (RealEstateRelationship) lookupEntity(realEstateRelationship.getBusinessEntityDescriptorId(), realEstateRelationship.getId());

                    if (realEstateRelationshipCopy == null) {
                        realEstateRelationshipCopy = new RealEstateRelationship();
                        BeanUtils.copyProperties(realEstateRelationshipCopy, realEstateRelationship, new String[]{"realEstateFrom", "realEstateTo"});

                        addToEntitiesToBeSaved(realEstateRelationshipCopy, realEstateCopy, true);
                        realEstateRelationshipCopy.setRealEstateFrom(realEstateCopy);
                        // The target goes just before the relationship copy that references it,
                        // unless it was queued earlier.
                        realEstateRelationshipCopy.setRealEstateTo(copyRealEstate(realEstateRelationshipCopy, false, realEstateRelationship.getRealEstateTo(), fuResult));
                    }
                }
            }

            Set<PropertyCertificateEntry> propertyCertificateEntrySet = realEstate.getPropertyCertEntries();
            if (propertyCertificateEntrySet != null) {
                // containingIsOwner false places each new entry copy just before this real estate
                // copy.
                Set<PropertyCertificateEntry> propertyCertificateEntrySetCopy = copyPropertyCertificateEntries(realEstateCopy, propertyCertificateEntrySet, false, fuResult);
                realEstateCopy.setPropertyCertEntries(propertyCertificateEntrySetCopy);
            }

            PropertyCertificate propertyCertificate = realEstate.getPropertyCertificate();
            // Only a certificate that has an id is copied, because copyPropertyCertificate looks
            // its copy up by that id.
            if (propertyCertificate != null && propertyCertificate.getId() != null) {
                PropertyCertificate propertyCertificateCopy = copyPropertyCertificate(fuResult, propertyCertificate);
                realEstateCopy.setPropertyCertificate(propertyCertificateCopy);
            }

            realEstateCopy.setRealEstateReaiRelTo(null);
        }
        return realEstateCopy;
    }


    /**
     * Scans the queue for a copy keyed by the given descriptor id and source id; null means the
     * source has not been copied by this instance. Each call walks the whole list in the worst
     * case, so cost grows with the queue.
     */
    private AuditedEntity lookupEntity(String descriptorId, Long id) {
        for (IdentifiableEntity entity : entitiesToSave) {
            if (entity.getDescriptorId().equals(descriptorId) && entity.getId().equals(id)) {
                return entity.getEntity();
            }
        }
        return null;
    }

    // Entities owned by the container go right after it, otherwise right before it; the original id is kept as transient id.
    private void addToEntitiesToBeSaved(CSDynamicBaseEntity entityToAdd, CSDynamicBaseEntity containingEntity, boolean containingPersists) {
        // A copy already in the queue keeps its place and its ids; this also keeps the swap below
        // from running twice, which would set the transient id to the already nulled id.
        if (entitiesToSave.contains(new IdentifiableEntity<>(entityToAdd))) {
            return;
        }
        // The container is found by its key, which still matches after its own id swap because the
        // wrapper falls back to the transient id.
        int containingEntityPos = entitiesToSave.indexOf(new IdentifiableEntity<>(containingEntity));
        // A container that is not queued, such as the functional unit clone, which is never added
        // to the list, leads to an append.
        if (containingEntityPos == -1) {
            entitiesToSave.add(new IdentifiableEntity(entityToAdd));
        } else {
            // Owned entities go right after the container: with [C, X] and C at index 0, a new Y
            // goes to index 1, giving [C, Y, X], so siblings added later sit nearer the container;
            // if C is last, Y is appended.
            if (containingPersists) {
                if (containingEntityPos + 1 > entitiesToSave.size() - 1) {
                    entitiesToSave.add(new IdentifiableEntity(entityToAdd));
                } else {
                    entitiesToSave.add(containingEntityPos + 1, new IdentifiableEntity(entityToAdd));
                }
            } else {
                // Inserting at the container's index shifts the container back by one, so [C, X]
                // becomes [Y, C, X] and Y is saved before C.
                entitiesToSave.add(containingEntityPos, new IdentifiableEntity(entityToAdd));
            }
        }
        // The swap runs after the wrapper was built, so the wrapper keeps the source id as key
        // while the entity no longer has an id.
        entityToAdd.setTransientId(entityToAdd.getId());
        entityToAdd.setId(null);
    }

    /**
     * Copies a pledger once. On a repeat visit it only refreshes the functional unit and asset
     * item links when non-null values are passed, so a later call with null for either keeps the
     * link set by the earlier call.
     */
    private RealEstatePledger copyRealEstatePledger(CSDynamicBaseEntity containingEntity, boolean containingIsOwner, FunctionalUnit fuCopy, RealEstateAssetItem reItemCopy, PropertyCertificate pcCopy, RealEstatePledger pledger) throws Exception {
        RealEstatePledger pledgerCopy = (RealEstatePledger) lookupEntity(pledger.getBusinessEntityDescriptorId(), pledger.getId());

        if (pledgerCopy == null) {
            pledgerCopy = new RealEstatePledger();
            BeanUtils.copyProperties(pledgerCopy, pledger, new String[]{
                    "partnerRole",
                    "prnSignatureSections",
                    "cadastreREShare",
                    "containers",
                    "functionalUnit",
                    "realEstateAssetItem",
                    "prnRealEstatePledgeShareContainers"});

            if (CollectionUtils.isNotEmpty(pledger.getPrnRealEstatePledgeShareContainers())) {
                // The pledge share containers are added as the same objects, so the copy and the
                // source share them.
                pledgerCopy.getPrnRealEstatePledgeShareContainers().addAll(pledger.getPrnRealEstatePledgeShareContainers());
            }

            pledgerCopy.setFunctionalUnit(fuCopy);
            pledgerCopy.setRealEstateAssetItem(reItemCopy);
            // Queued after its links are set; placement follows containingIsOwner relative to
            // containingEntity.
            addToEntitiesToBeSaved(pledgerCopy, containingEntity, containingIsOwner);

            RealEstateShare realEstateShare = pledger.getCadastreREShare();
            // A share is copied only when a certificate copy is known, and it is queued just
            // before this pledger; pledgers copied straight from the functional unit get no share
            // copy.
            if (realEstateShare != null && pcCopy != null) {
                RealEstateShare realEstateShareCopy = copyRealEstateShare(pcCopy, pledgerCopy, realEstateShare);
                pledgerCopy.setCadastreREShare(realEstateShareCopy);
            }
        } else {
            if (reItemCopy != null) {
                pledgerCopy.setRealEstateAssetItem(reItemCopy);
            }
            if (fuCopy != null) {
                pledgerCopy.setFunctionalUnit(fuCopy);
            }
        }
        return pledgerCopy;
    }

    /**
     * Copies each pledger into a new set; a null or empty input gives an empty set, and elements
     * may be copies made earlier in the run.
     */
    private Set<RealEstatePledger> copyRealEstatePledgers(CSDynamicBaseEntity containingEntity, Set<RealEstatePledger> pledgers, boolean containingIsOwner, FunctionalUnit fuCopy, RealEstateAssetItem reItemCopy, PropertyCertificate pcCopy) throws Exception {
        Set<RealEstatePledger> pledgersCopy = new HashSet<>();

        if (pledgers != null && pledgers.size() != 0) {
            for (RealEstatePledger pledger : pledgers) {
                RealEstatePledger pledgerCopy = copyRealEstatePledger(containingEntity, containingIsOwner, fuCopy, reItemCopy, pcCopy, pledger);

                pledgersCopy.add(pledgerCopy);
            }
        }
        return pledgersCopy;
    }
}
