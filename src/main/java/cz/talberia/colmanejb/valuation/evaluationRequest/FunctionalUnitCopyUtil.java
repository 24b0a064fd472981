/*
 * Deep-copies a functional unit's object graph (property certificates, real estate asset items,
 * real estates, shares, owners, pledgers, relationships and their detail rows) onto a partially
 * cloned functional unit, returning detached copies with null ids. Every copy is registered in
 * entitiesToSave, keyed by its descriptor id and its source's id, before the method recurses into
 * its children. A later request for the same source therefore returns the existing copy, which
 * both removes duplicates and ends cycles such as share to owner to share. The list is also kept
 * ordered so each copy sits just after, or just before, the entity that contains it.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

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
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.BeanUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds per-copy state in entitiesToSave, so one instance accumulates copies across calls; the
 * list is never cleared, so a second executeCopy on the same instance would match copies
 * registered by the first.
 */
public class FunctionalUnitCopyUtil {

    private CrudManager crudManager;

    private BusinessEntityManager businessEntityManager;

    /**
     * Key for the copy registry: two wrappers are equal when descriptor id and id match, whatever
     * entity they wrap. The id is read once at construction, so later setId(null) on the entity
     * does not change the key.
     */
    private static class IdentifiableEntity<T extends CSDynamicBaseEntity> {
        private Long id;
        private String descriptorId;

        private T entity;


        public IdentifiableEntity(T entity) {
            this.entity = entity;
            // Falls back to the transient id so a copy whose id was already moved to transientId
            // still keys to its source's id. Either id or transientId must be non-null, otherwise
            // equals and hashCode dereference a null id.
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

            // Compares only descriptor and id, so a copy and its source (same descriptor, same
            // original id) compare equal; contains and indexOf on entitiesToSave rely on this.
            if (!descriptorId.equals(that.descriptorId)) return false;
            if (!id.equals(that.id)) return false;

            return true;
        }

        /**
         * Consistent with equals: built from the same two fields, both of which must be non-null.
         */
        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + descriptorId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Prints, for example, "[someDescriptor] id=42"; the "" + id concatenation prints
            // "null" instead of failing when id is null.
            return String.format("[%s] id=%s", descriptorId, "" + id);
        }
    }


    /**
     * When true, print-related containers on asset items and pledgers are also copied; when false
     * they are left out of the copies entirely.
     */
    private boolean elnnvMode = false;

    /**
     * Ordered registry of every copy made so far. It serves lookupEntity for de-duplication and
     * keeps contained entities next to their containers according to addToEntitiesToBeSaved.
     */
    private List<IdentifiableEntity> entitiesToSave = Lists.newArrayList();


    public FunctionalUnitCopyUtil(CrudManager crudManager, BusinessEntityManager businessEntityManager) {
        this.crudManager = crudManager;
        this.businessEntityManager = businessEntityManager;
    }

    /**
     * Same as the two-argument constructor but lets the caller switch on copying of the print
     * containers.
     */
    public FunctionalUnitCopyUtil(CrudManager crudManager, BusinessEntityManager businessEntityManager, boolean elnnvMode) {
        this.crudManager = crudManager;
        this.businessEntityManager = businessEntityManager;
        this.elnnvMode = elnnvMode;
    }


    /**
     * Entry point: fills partiallyClonedAsset with copies of the original's certificates, asset
     * items, third-party pledges and pledgers, then clears its links to evaluation requests,
     * collaterals, documents, history records and insurances. Certificates are read from a freshly
     * loaded instance, while asset items, third-party pledges and pledgers are read from
     * originalFunctionalUnit as passed. getThirdPartyPledges is iterated without a null check, so
     * it must return a collection.
     */
    public FunctionalUnit executeCopy(FunctionalUnit originalFunctionalUnit, FunctionalUnit partiallyClonedAsset) throws Exception {

        // Reloads the original by id through the CrudManager so its property certificates are read
        // from the loaded entity, not from the possibly detached argument.
        FunctionalUnit functionalUnit = crudManager.find(FunctionalUnit.class, originalFunctionalUnit.getId());

        Set<PropertyCertificate> propertyCertificates = functionalUnit.getPropertyCertificates();
        if (propertyCertificates != null) {
        	Set<PropertyCertificate> propertyCertificatesCopy = new HashSet<>();
             for (PropertyCertificate propertyCertificate : propertyCertificates) {
            	 // Each certificate is reloaded by id before copying, so copyPropertyCertificate
            	 // works on a managed instance and its lazy collections.
            	 propertyCertificate = crudManager.find(PropertyCertificate.class, propertyCertificate.getId());
            	 PropertyCertificate propertyCertificateCopy = copyPropertyCertificate(partiallyClonedAsset, propertyCertificate);
            	 propertyCertificatesCopy.add(propertyCertificateCopy);
             }
        	 partiallyClonedAsset.setPropertyCertificates(propertyCertificatesCopy);
        } else {
        	partiallyClonedAsset.setPropertyCertificates(new HashSet<PropertyCertificate>());
        }
        // These links are cleared, not copied, so the clone does not point at the original's
        // evaluation requests or at the units it shared items with.
        partiallyClonedAsset.setActualEvaluationRequest(null);
        partiallyClonedAsset.setHasSharedItemsWith(null);
        partiallyClonedAsset.setImpactedFUs(null);
        partiallyClonedAsset.setEvaluationRequest(null);
        // Asset items are copied with no property certificate, so each copy lands at the front of
        // entitiesToSave and its property certificate link is set to null; items already copied
        // through a certificate above are returned from the registry unchanged.
        Set<CollateralAssetItem> realEstateAssetItems = originalFunctionalUnit.getAssetItems();
        if (realEstateAssetItems != null) {
            Set<CollateralAssetItem> realEstateAssetItemsCopy = new HashSet<>();
            for (CollateralAssetItem collateralAssetItem : realEstateAssetItems) {
                // The cast assumes every asset item of a functional unit is a RealEstateAssetItem;
                // any other type raises ClassCastException.
                RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) collateralAssetItem;
                RealEstateAssetItem realEstateAssetItemCopy = copyRealEstateAssetItem(partiallyClonedAsset, null, realEstateAssetItem);
                realEstateAssetItemsCopy.add(realEstateAssetItemCopy);
            }
            partiallyClonedAsset.setAssetItems(realEstateAssetItemsCopy);
        } else {
            partiallyClonedAsset.setAssetItems(new HashSet<CollateralAssetItem>());
        }
        for (ThirdPartyPledge thirdPartyPledge : originalFunctionalUnit.getThirdPartyPledges()) {
            ThirdPartyPledge copyThirdPartyPledge = new ThirdPartyPledge();
            // Copies all other properties, including the id, which addToEntitiesToBeSaved below
            // moves to transientId; the certificate entry link is not carried over, and the asset
            // is re-pointed at the clone.
            BeanUtils.copyProperties(copyThirdPartyPledge, thirdPartyPledge,
                    new String[]{"propertyCertificateEntry", "collateralAsset", "thirdPartyPledger"});
            copyThirdPartyPledge.setCollateralAsset(partiallyClonedAsset);
            if (thirdPartyPledge.getThirdPartyPledger() != null) {
                ThirdPartyPledger pledger = new ThirdPartyPledger();
                // The pledger gets a fresh object with no id, no back reference to the pledge and
                // no role or signature sections; it is not registered in entitiesToSave on its
                // own.
                BeanUtils.copyProperties(pledger, thirdPartyPledge.getThirdPartyPledger(), new String[]{"id", "thirdPartyPledge", "partnerRole", "prnSignatureSections"});
                copyThirdPartyPledge.setThirdPartyPledger(pledger);
            }
            // containingPersists is true, so if the clone is in the registry the pledge is
            // inserted right after it; otherwise it is appended.
            addToEntitiesToBeSaved(copyThirdPartyPledge, partiallyClonedAsset, true);
        }

        // copy the Real Estate pledgers
        Set<RealEstatePledger> pledgers = originalFunctionalUnit.getRealEstatePledgers();
        // A null pledger set leaves the clone's pledgers as they were; only a non-null set is
        // replaced.
        if (pledgers != null) {
            Set<RealEstatePledger> pledgersCopy = new HashSet<>();
            for (RealEstatePledger pledger : pledgers) {
                // pcCopy and reItemCopy are null here, so these pledgers get no cadastre share
                // copy and no asset item link unless an existing copy already had one.
                RealEstatePledger pledgerCopy = copyRealEstatePledger(partiallyClonedAsset, true, partiallyClonedAsset, null, null, pledger);
                pledgersCopy.add(pledgerCopy);
            }
            partiallyClonedAsset.setRealEstatePledgers(pledgersCopy);
        }
        // Collaterals, documents, history and insurances start empty on the clone; documents are
        // cleared in place on the existing collection instead of being replaced.
        partiallyClonedAsset.setCollaterals(new HashSet<>());

        partiallyClonedAsset.setCollateralAsset(null);
        partiallyClonedAsset.getDocuments().clear();
        partiallyClonedAsset.setAssetHistoryRecords(new HashSet<>());
        partiallyClonedAsset.setInsurances(new HashSet<>());
        return partiallyClonedAsset;
    }

    /**
     * Returns the copy already registered for this certificate if there is one; otherwise builds a
     * copy, registers it, and only then recurses into document, asset items, real estates, shares
     * and entries. Registering first is what stops the recursion: entries and real estates that
     * point back at this certificate get this same copy from lookupEntity.
     */
    protected PropertyCertificate copyPropertyCertificate(FunctionalUnit fuResult, final PropertyCertificate propertyCertificate) throws Exception {
        PropertyCertificate propertyCertificateCopy = (PropertyCertificate) lookupEntity(propertyCertificate.getBusinessEntityDescriptorId(), propertyCertificate.getId());

        if (propertyCertificateCopy == null) {
            propertyCertificateCopy = new PropertyCertificate();
            // Collections and owning links are excluded so the copy never shares them with the
            // source; each is rebuilt below from copies.
            BeanUtils.copyProperties(propertyCertificateCopy, propertyCertificate,
                    new String[]{"document", "functionalUnit", "realEstateAssetItems", "realEstates",
                            "realEstateShares", "propertyCertEntries" });
            // Added directly, not through addToEntitiesToBeSaved, so it is appended at the end.
            // The id copied from the source is still set, which makes the wrapper key match the
            // source.
            entitiesToSave.add(new IdentifiableEntity(propertyCertificateCopy));
            propertyCertificateCopy.setFunctionalUnit(fuResult);
            // The document is copied with a back link to the copy, while DMS owner and insurance
            // are shared with the source document, not copied.
            if (propertyCertificate.getDocument() != null) {
                PropertyCertificateDocument documentCopy = new PropertyCertificateDocument();
                BeanUtils.copyProperties(documentCopy, propertyCertificate.getDocument(),
                        new String[]{"propertyCertificate", "printingTemplateDefinition", "ownerInDms", "insurance",
                                "assets", "collaterals", "taskNotificationDocuments"});
                documentCopy.setOwnerInDms(propertyCertificate.getDocument().getOwnerInDms());
                documentCopy.setInsurance(propertyCertificate.getDocument().getInsurance());
                documentCopy.setPropertyCertificate(propertyCertificateCopy);
                propertyCertificateCopy.setDocument(documentCopy);
                // Called while the certificate copy still holds the source id, so indexOf finds
                // it; containingPersists false inserts the document just before the certificate in
                // the registry.
                addToEntitiesToBeSaved(documentCopy, propertyCertificateCopy, false);
            }
            // Done by hand because the certificate was not registered through
            // addToEntitiesToBeSaved; the source id moves to transientId and id becomes null, as
            // for every other copy.
            propertyCertificateCopy.setTransientId(propertyCertificateCopy.getId());
            propertyCertificateCopy.setId(null);

            // An empty or null set leaves whatever value copyProperties left for
            // realEstateAssetItems, which was excluded from the copy.
            final Set<RealEstateAssetItem> realEstateAssetItems = propertyCertificate.getRealEstateAssetItems();
            if (realEstateAssetItems != null && realEstateAssetItems.size() > 0) {
                Set<RealEstateAssetItem> reAssetItemsCopy = new HashSet<>();
                for (RealEstateAssetItem realEstateAssetItem : realEstateAssetItems) {
                    RealEstateAssetItem reAssetItemCopy = copyRealEstateAssetItem(fuResult, propertyCertificateCopy, realEstateAssetItem);
                    reAssetItemsCopy.add(reAssetItemCopy);
                }
                propertyCertificateCopy.setRealEstateAssetItems(reAssetItemsCopy);
            }

            // Real Estates
            final Set<RealEstate> propCertRealEstates = propertyCertificate.getRealEstates();
            if (propCertRealEstates != null) {
                // Each real estate is placed after this certificate in the registry; setting the
                // certificate afterwards overrides any certificate the recursive copy assigned.
                Set<RealEstate> propCertRealEstatesCopy = copyRealEstates(propertyCertificateCopy, propCertRealEstates, true, fuResult);
                for (RealEstate realEstate : propCertRealEstatesCopy) {
                    realEstate.setPropertyCertificate(propertyCertificateCopy);
                }
                propertyCertificateCopy.setRealEstates(propCertRealEstatesCopy);
            }

            final Set<RealEstateShare> realEstateShares = propertyCertificate.getRealEstateShares();
            if (realEstateShares != null) {
                Set<RealEstateShare> realEstateSharesCopy = new HashSet<>();
                for (RealEstateShare realEstateShare : realEstateShares) {
                    // No pledger is passed, so each share is ordered after this certificate rather
                    // than before a pledger.
                    RealEstateShare realEstateShareCopy = copyRealEstateShare(propertyCertificateCopy, null, realEstateShare);
                    realEstateSharesCopy.add(realEstateShareCopy);
                }
                propertyCertificateCopy.setRealEstateShares(realEstateSharesCopy);
            }

            final Set<PropertyCertificateEntry> propertyCertificateEntrySet = propertyCertificate.getPropertyCertEntries();
            if (propertyCertificateEntrySet != null) {
                // The certificate owns its entries, so each new entry copy is placed after it; the
                // helper also re-points every returned entry at this copy.
                final Set<PropertyCertificateEntry> propertyCertificateEntrySetCopy = copyPropertyCertificateEntries(propertyCertificateCopy, propertyCertificateEntrySet, true, fuResult);
                propertyCertificateCopy.setPropertyCertEntries(propertyCertificateEntrySetCopy);
            }
        }

        return propertyCertificateCopy;
    }

    /**
     * Copies one asset item with its pledgers, relationships, protections, building numbers and
     * subtype-specific details. With a certificate copy the item is ordered after that
     * certificate; without one it goes to the front of the registry. An existing copy is returned
     * untouched, without relinking asset or certificate.
     */
    private RealEstateAssetItem copyRealEstateAssetItem(FunctionalUnit fuResult,
                                                        PropertyCertificate propertyCertificateCopy,
                                                        RealEstateAssetItem realEstateAssetItem) throws Exception {
        // Lookup uses the source's descriptor and id; a hit means this item was already copied
        // earlier in the same run.
        RealEstateAssetItem reAssetItemCopy = (RealEstateAssetItem) lookupEntity(realEstateAssetItem.getBusinessEntityDescriptorId(), realEstateAssetItem.getId());

        if (reAssetItemCopy == null) {

            // The concrete class comes from the entity's business descriptor, so the copy has the
            // source's runtime subtype; the ConstructionRightREAI and LotREAI casts below rely on
            // that.
            BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntity(realEstateAssetItem.getClass());
            reAssetItemCopy = (RealEstateAssetItem) entityDescriptor.getJavaClass().newInstance();

            // All child collections and owning links are excluded; each is rebuilt below from
            // copies pointing at this copy.
            BeanUtils.copyProperties(reAssetItemCopy, realEstateAssetItem,
                    new String[]{"asset", "assetItemHistoryRecords", "evaluationRequest", "reProtectionsReai",
                            "reBuildingNumReai", "realEstatePledgers", "propertyCertificate", "realEstateRelFrom",
                            "consRightUsagesReai", "lotSimEvidenceReai", "prnRealEstateAdditionalDescContainers" });

            // Registering before recursion lets pledgers and relationships that lead back to this
            // item receive this copy.
            if (propertyCertificateCopy != null) {
                addToEntitiesToBeSaved(reAssetItemCopy, propertyCertificateCopy, true);
            } else {
                // without a property certificate the item goes to the front of the save list
                entitiesToSave.add(0, new IdentifiableEntity(reAssetItemCopy));
                // The front insertion bypasses addToEntitiesToBeSaved, so the id hand-over to
                // transientId is repeated here.
                reAssetItemCopy.setTransientId(reAssetItemCopy.getId());
                reAssetItemCopy.setId(null);
            }

            // Set after registration; null is written when the item was copied with no
            // certificate.
            reAssetItemCopy.setPropertyCertificate(propertyCertificateCopy);
            reAssetItemCopy.setAsset(fuResult);

            // copy the realEstatePledgers
            Set<RealEstatePledger> realEstatePledgers = realEstateAssetItem.getRealEstatePledgers();
            if (realEstatePledgers != null) {
                // The pledgers are placed after this item in the registry and linked to the clone,
                // this item and the certificate copy; with a null certificate copy their cadastre
                // shares are skipped.
                Set<RealEstatePledger> realEstatePledgersCopy = copyRealEstatePledgers(reAssetItemCopy, realEstatePledgers, true, fuResult, reAssetItemCopy, propertyCertificateCopy);
                reAssetItemCopy.setRealEstatePledgers(realEstatePledgersCopy);
            }

            Set<RealEstateRelationshipREAI> realEstateRelationshipREAIs = realEstateAssetItem.getRealEstateRelFrom();
            if (realEstateRelationshipREAIs != null) {
                Set<RealEstateRelationshipREAI> realEstateRelationshipREAIsCopy = new HashSet<>();
                for (RealEstateRelationshipREAI realEstateRelationshipREAI : realEstateRelationshipREAIs) {
                    // A relationship reached from another item or real estate earlier in the run
                    // is not copied again.
                    RealEstateRelationshipREAI realEstateRelationshipREAICopy = (RealEstateRelationshipREAI) lookupEntity(realEstateRelationshipREAI.getBusinessEntityDescriptorId(), realEstateRelationshipREAI.getId());
                    if (realEstateRelationshipREAICopy == null) {
                        realEstateRelationshipREAICopy = new RealEstateRelationshipREAI();
                        BeanUtils.copyProperties(realEstateRelationshipREAICopy, realEstateRelationshipREAI,
                                new String[]{"realEstateFrom", "realEstateTo"});
                        addToEntitiesToBeSaved(realEstateRelationshipREAICopy, reAssetItemCopy, true);
                        realEstateRelationshipREAICopy.setRealEstateFrom(reAssetItemCopy);
                        RealEstate realEstate = realEstateRelationshipREAI.getRealEstateTo();
                        if (realEstate != null) {
                            // The target real estate is registered relative to the relationship
                            // with containingPersists false, so it is placed before the
                            // relationship.
                            RealEstate realEstateCopy = copyRealEstate(realEstateRelationshipREAICopy, false, realEstate, fuResult);
                            realEstateRelationshipREAICopy.setRealEstateTo(realEstateCopy);
                            // Runs after copyRealEstate, whose reset of realEstateReaiRelTo to an
                            // empty set for a new copy has therefore already happened and does not
                            // drop this link.
                            realEstateCopy.getRealEstateReaiRelTo().add(realEstateRelationshipREAICopy);
                        }
                        realEstateRelationshipREAIsCopy.add(realEstateRelationshipREAICopy);
                    }
                }
                reAssetItemCopy.setRealEstateRelFrom(realEstateRelationshipREAIsCopy);
            }

            Set<RealEstateProtectionREAI> realEstateProtectionREAIs = realEstateAssetItem.getReProtectionsReai();
            if (realEstateProtectionREAIs != null) {
                Set<RealEstateProtectionREAI> realEstateProtectionREAIsCopy = new HashSet<>();
                for (RealEstateProtectionREAI realEstateProtectionREAI : realEstateProtectionREAIs) {
                    // Protections and building numbers are de-duplicated the same way and placed
                    // after this item; an existing copy is still added to this item's set.
                    RealEstateProtectionREAI realEstateProtectionREAICopy = (RealEstateProtectionREAI) lookupEntity(realEstateProtectionREAI.getBusinessEntityDescriptorId(), realEstateProtectionREAI.getId());
                    if (realEstateProtectionREAICopy == null) {
                        realEstateProtectionREAICopy = new RealEstateProtectionREAI();
                        BeanUtils.copyProperties(realEstateProtectionREAICopy, realEstateProtectionREAI,
                                new String[]{"realEstateAssetItem"});
                        addToEntitiesToBeSaved(realEstateProtectionREAICopy, reAssetItemCopy, true);
                        realEstateProtectionREAICopy.setRealEstateAssetItem(reAssetItemCopy);
                    }
                    realEstateProtectionREAIsCopy.add(realEstateProtectionREAICopy);
                }
                reAssetItemCopy.setReProtectionsReai(realEstateProtectionREAIsCopy);
            }

            Set<RealEstateBuildingNumberREAI> realEstateBuildingNumberREAIs = realEstateAssetItem.getReBuildingNumReai();
            if (realEstateBuildingNumberREAIs != null) {
                Set<RealEstateBuildingNumberREAI> realEstateBuildingNumberREAIsCopy = new HashSet<>();
                for (RealEstateBuildingNumberREAI realEstateBuildingNumberREAI : realEstateBuildingNumberREAIs) {
                    RealEstateBuildingNumberREAI realEstateBuildingNumberREAICopy  = (RealEstateBuildingNumberREAI) lookupEntity(realEstateBuildingNumberREAI.getBusinessEntityDescriptorId(), realEstateBuildingNumberREAI.getId());
                    if (realEstateBuildingNumberREAICopy == null ) {
                        realEstateBuildingNumberREAICopy = new RealEstateBuildingNumberREAI();
                        BeanUtils.copyProperties(realEstateBuildingNumberREAICopy, realEstateBuildingNumberREAI,
                                new String[]{"realEstateAssetItem"});
                        addToEntitiesToBeSaved(realEstateBuildingNumberREAICopy, reAssetItemCopy, true);
                        realEstateBuildingNumberREAICopy.setRealEstateAssetItem(reAssetItemCopy);
                    }
                    realEstateBuildingNumberREAIsCopy.add(realEstateBuildingNumberREAICopy);
                }
                reAssetItemCopy.setReBuildingNumReai(realEstateBuildingNumberREAIsCopy);
            }

            // The usages exist only on construction-right items; each usage copy points back at
            // this item's copy cast to the same subtype.
            if (realEstateAssetItem instanceof ConstructionRightREAI) {
                ConstructionRightREAI constructionRightREAI = (ConstructionRightREAI) realEstateAssetItem;
                Set<ConstructionRightUsageREAI> constructionRightUsageREAIs = constructionRightREAI.getConsRightUsagesReai();
                if (constructionRightUsageREAIs != null) {
                    Set<ConstructionRightUsageREAI> constructionRightUsageREAIsCopy = new HashSet<>();
                    for (ConstructionRightUsageREAI constructionRightUsageREAI : constructionRightUsageREAIs) {
                        ConstructionRightUsageREAI constructionRightUsageREAICopy = (ConstructionRightUsageREAI) lookupEntity(constructionRightUsageREAI.getBusinessEntityDescriptorId(), constructionRightUsageREAI.getId());
                        if (constructionRightUsageREAICopy == null) {
                            constructionRightUsageREAICopy = new ConstructionRightUsageREAI();
                            BeanUtils.copyProperties(constructionRightUsageREAICopy, constructionRightUsageREAI,
                                    new String[]{"constructionRight"});
                                addToEntitiesToBeSaved(constructionRightUsageREAICopy, reAssetItemCopy, true);
                            constructionRightUsageREAICopy.setConstructionRight((ConstructionRightREAI) reAssetItemCopy);
                        }
                        constructionRightUsageREAIsCopy.add(constructionRightUsageREAICopy);
                    }
                    ((ConstructionRightREAI) reAssetItemCopy).setConsRightUsagesReai(constructionRightUsageREAIsCopy);
                }
            }

            // A lot item has at most one simplified evidence record; its copy, new or looked up,
            // is linked both ways.
            if (realEstateAssetItem instanceof LotREAI) {
                LotREAI lotREAI = (LotREAI) realEstateAssetItem;
                LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAI = lotREAI.getLotSimEvidenceReai();
                if (lotSimplifiedEvidenceREAI != null) {
                    LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAICopy = (LotSimplifiedEvidenceREAI) lookupEntity(lotSimplifiedEvidenceREAI.getBusinessEntityDescriptorId(), lotSimplifiedEvidenceREAI.getId());
                    if (lotSimplifiedEvidenceREAICopy == null ) {
                        lotSimplifiedEvidenceREAICopy = new LotSimplifiedEvidenceREAI();
                        BeanUtils.copyProperties(lotSimplifiedEvidenceREAICopy, lotSimplifiedEvidenceREAI,
                                new String[]{"lotReai"});
                        addToEntitiesToBeSaved(lotSimplifiedEvidenceREAICopy, reAssetItemCopy, true);
                        lotSimplifiedEvidenceREAICopy.setLotReai((LotREAI) reAssetItemCopy);
                    }
                    ((LotREAI) reAssetItemCopy).setLotSimEvidenceReai(lotSimplifiedEvidenceREAICopy);
                }
            }

            // Additional description containers are copied only in this mode; otherwise the copy
            // keeps no containers at all, because the property was excluded above.
            if (elnnvMode) {
                Set<PrnRealEstateAdditionalDescContainer> additionalContainers = realEstateAssetItem.getPrnRealEstateAdditionalDescContainers();
                if (additionalContainers != null) {

                    Set<PrnRealEstateAdditionalDescContainer> additionalContainersCopy = new HashSet<>();

                    for (PrnRealEstateAdditionalDescContainer additionalContainer : additionalContainers) {
                        // Containers without a pledge container are skipped, so they have no copy.
                        if (additionalContainer.getPrnRealEstatePledgeContainer() == null) {
                            continue;
                        }

                        // The copy keeps the other properties but not the pledge-container link,
                        // which was excluded and is not set afterwards.
                        PrnRealEstateAdditionalDescContainer additionalContainerCopy = new PrnRealEstateAdditionalDescContainer();
                        BeanUtils.copyProperties(additionalContainerCopy, additionalContainer,
                                new String[]{"realEstateAssetItem","prnRealEstatePledgeContainer"});

                        additionalContainerCopy.setRealEstateAssetItem(reAssetItemCopy);
                        addToEntitiesToBeSaved(additionalContainerCopy, reAssetItemCopy, true);


                        additionalContainersCopy.add(additionalContainerCopy);
                    }

                    reAssetItemCopy.setPrnRealEstateAdditionalDescContainers(additionalContainersCopy);
                }
            }


        }

        return reAssetItemCopy;
    }

    /**
     * Copies a cadastre share with both owners. When a pledger copy is given the share is ordered
     * just before that pledger, otherwise just after the certificate copy. The copy's pledger set
     * starts empty; copyRealEstatePledger adds the pledger afterwards.
     */
    protected RealEstateShare copyRealEstateShare(PropertyCertificate propertyCertificateCopy,
                                                          RealEstatePledger realEstatePledgerCopy,
                                                          RealEstateShare realEstateShare) throws Exception{

        // A share reached again through an owner returns this existing copy, which ends the share,
        // owner, share cycle.
        RealEstateShare realEstateShareCopy = (RealEstateShare) lookupEntity(realEstateShare.getBusinessEntityDescriptorId(), realEstateShare.getId());
        if (realEstateShareCopy == null) {
            realEstateShareCopy = new RealEstateShare();
            BeanUtils.copyProperties(realEstateShareCopy, realEstateShare,
                    new String[]{"shareOwner1", "shareOwner2", "realEstatePledgers", "propertyCertificate"});
            // Registration happens before the owners are copied, so copyShareOwner can place each
            // owner right after this share.
            if (realEstatePledgerCopy != null) {
                addToEntitiesToBeSaved(realEstateShareCopy, realEstatePledgerCopy, false);
            } else {
                addToEntitiesToBeSaved(realEstateShareCopy, propertyCertificateCopy, true);
            }

            // owners
            CadastreRealEstateShareOwner shareOwner1Copy = copyShareOwner(realEstateShareCopy, EntityUtil.unproxy(realEstateShare.getShareOwner1()), propertyCertificateCopy);
            // The owners are unproxied first so the instanceof check in copyShareOwner sees the
            // real subtype; a null owner comes back as null.
            realEstateShareCopy.setShareOwner1(shareOwner1Copy);

            CadastreRealEstateShareOwner shareOwner2Copy = copyShareOwner(realEstateShareCopy, EntityUtil.unproxy(realEstateShare.getShareOwner2()), propertyCertificateCopy);
            realEstateShareCopy.setShareOwner2(shareOwner2Copy);
            // Always set to the certificate copy passed in, which is null when no certificate copy
            // was supplied.
            realEstateShareCopy.setPropertyCertificate(propertyCertificateCopy);
            realEstateShareCopy.setRealEstatePledgers(new HashSet<RealEstatePledger>());
        }
        return realEstateShareCopy;
    }

    /**
     * Copies the property certificate entries of a containing entity.
     *
     * @param containingEntity - PropertyCertificate or RealEstate
     * @param propertyCertificateEntrySet
     * @return Set of copied PropertyCertEntries
     * @throws Exception
     */
    protected Set<PropertyCertificateEntry> copyPropertyCertificateEntries(cz.talberia.colman.model.CSDynamicBaseEntity containingEntity, Set<PropertyCertificateEntry> propertyCertificateEntrySet, boolean containingIsOwner, FunctionalUnit fuResult) throws Exception {

        // Entries are de-duplicated through the registry. For a new entry its real estates and its
        // own property certificate are copied recursively, and its third-party pledge is dropped;
        // containingIsOwner decides whether the entry sits after or before the container.
        Set<PropertyCertificateEntry> propertyCertificateEntrySetCopy = new HashSet<>();

        for (PropertyCertificateEntry propertyCertificateEntry : propertyCertificateEntrySet) {

            // An entry shared by a certificate and a real estate is copied once; the second
            // container receives the same copy.
            PropertyCertificateEntry propertyCertificateEntryCopy = (PropertyCertificateEntry) lookupEntity(propertyCertificateEntry.getBusinessEntityDescriptorId(), propertyCertificateEntry.getId());
            if (propertyCertificateEntryCopy == null) {

                propertyCertificateEntryCopy = new PropertyCertificateEntry();
                BeanUtils.copyProperties(propertyCertificateEntryCopy, propertyCertificateEntry,
                        new String[]{"realEstates", "propertyCertificate", "thirdPartyPledge"});
                // Registered before copying real estates and the certificate, so real estates that
                // lead back to this entry find it.
                addToEntitiesToBeSaved(propertyCertificateEntryCopy, containingEntity, containingIsOwner);
                final Set<RealEstate> propCertEntryRealEstates = propertyCertificateEntry.getRealEstates();
                if (propCertEntryRealEstates != null) {
                    Set<RealEstate> propCertEntryRealEstatesCopy = copyRealEstates(propertyCertificateEntryCopy, propCertEntryRealEstates, true, fuResult);
                    propertyCertificateEntryCopy.setRealEstates(propCertEntryRealEstatesCopy);
                }

                // copyPropertyCertificate may return the certificate copy currently being built,
                // found through the registry, instead of a new one.
                PropertyCertificate propertyCertificate = propertyCertificateEntry.getPropertyCertificate();
                if (propertyCertificate != null) {
                    PropertyCertificate propertyCertificateCopy = copyPropertyCertificate(fuResult, propertyCertificate);
                    propertyCertificateEntryCopy.setPropertyCertificate(propertyCertificateCopy);
                }

                // Cleared explicitly because the pledge link was excluded from copyProperties but
                // may hold a value from the new instance.
                propertyCertificateEntryCopy.setThirdPartyPledge(null);
            }

            propertyCertificateEntrySetCopy.add(propertyCertificateEntryCopy);
            // Applied to new and looked-up copies alike, so an entry reached from a certificate
            // always points at that certificate's copy.
            if (containingEntity instanceof PropertyCertificate) {
                propertyCertificateEntryCopy.setPropertyCertificate((PropertyCertificate) containingEntity);
            }

        }

        return propertyCertificateEntrySetCopy;
    }

    /**
     * Returns null for a null owner. Otherwise it picks the organization or person class from the
     * source type, copies the owner, registers it after its share, then copies the owner's two
     * shares and postal addresses. Because the calling share is already registered, copying it
     * again returns the existing copy instead of recursing forever.
     */
    protected CadastreRealEstateShareOwner copyShareOwner(RealEstateShare realEstateShare, CadastreRealEstateShareOwner shareOwner, PropertyCertificate propertyCertificateCopy) throws Exception {
        if (shareOwner != null) {
            CadastreRealEstateShareOwner shareOwnerCopy = (CadastreRealEstateShareOwner) lookupEntity(shareOwner.getBusinessEntityDescriptorId(), shareOwner.getId());

            if (shareOwnerCopy == null) {
                // Any owner that is not an organization is copied as a person, including other
                // subtypes.
                if (shareOwner instanceof CadastreREShareOwnerOrganization) {
                    shareOwnerCopy = new CadastreREShareOwnerOrganization();
                } else {
                    shareOwnerCopy = new CadastreREShareOwnerPerson();
                }
                BeanUtils.copyProperties(shareOwnerCopy, shareOwner,
                        new String[]{"realEstateShare1", "realEstateShare2", "postalAddresses"});
                // Placed directly after the share that led here, even if that share is not the
                // owner's first or second share.
                addToEntitiesToBeSaved(shareOwnerCopy, realEstateShare, true);

                // For example, share A whose owner O has realEstateShare1 = A: copyRealEstateShare
                // finds A's copy in the registry and returns it, so O's copy points at A's copy.
                RealEstateShare realEstateShare1 = shareOwner.getRealEstateShare1();
                if (realEstateShare1 != null) {
                    RealEstateShare realEstateShare1Copy = copyRealEstateShare(propertyCertificateCopy, null, realEstateShare1);
                    shareOwnerCopy.setRealEstateShare1(realEstateShare1Copy);
                }

                RealEstateShare realEstateShare2 = shareOwner.getRealEstateShare2();
                if (realEstateShare2 != null) {
                    RealEstateShare realEstateShare2Copy = copyRealEstateShare(propertyCertificateCopy, null, realEstateShare2);
                    shareOwnerCopy.setRealEstateShare2(realEstateShare2Copy);
                }

                Set<CadastreREOwnerPostalAddress> postalAddresses = shareOwner.getPostalAddresses();
                if (postalAddresses != null) {
                    Set<CadastreREOwnerPostalAddress> postalAddressesCopy = new HashSet<>();
                    // The new set is attached before filling, so addresses added in the loop are
                    // visible on the owner copy.
                    shareOwnerCopy.setPostalAddresses(postalAddressesCopy);
                    for (CadastreREOwnerPostalAddress postalAddress : postalAddresses) {

                        CadastreREOwnerPostalAddress postalAddressCopy = (CadastreREOwnerPostalAddress) lookupEntity(postalAddress.getBusinessEntityDescriptorId(), postalAddress.getId());
                        if (postalAddressCopy == null) {
                            postalAddressCopy = new CadastreREOwnerPostalAddress();
                            // All properties, including the owner link, are copied and then the
                            // owner is re-pointed at the copy.
                            BeanUtils.copyProperties(postalAddressCopy, postalAddress);
                            postalAddressCopy.setShareOwner(shareOwnerCopy);
                            addToEntitiesToBeSaved(postalAddressCopy, shareOwnerCopy, true);
                        }

                        postalAddressesCopy.add(postalAddressCopy);
                    }
                }
            }
            return shareOwnerCopy;
        }
        return null;
    }

    /**
     * Copies each real estate in the set with the given container and ownership rule; a null set
     * gives an empty set.
     */
    protected Set<RealEstate> copyRealEstates(cz.talberia.colman.model.CSDynamicBaseEntity containingEntity, Set<RealEstate> realEstates, boolean containingIsOwner, FunctionalUnit fuResult) throws Exception {
        Set<RealEstate> realEstatesCopy = new HashSet<>();

        // Each element goes through copyRealEstate, so duplicates across containers map to one
        // copy.
        if (realEstates != null) {
            for (RealEstate realEstate : realEstates) {
                RealEstate realEstateCopy = copyRealEstate(containingEntity, containingIsOwner, realEstate, fuResult);
                realEstatesCopy.add(realEstateCopy);
            }
        }

        return realEstatesCopy;
    }

    /**
     * Copies a real estate with building numbers, protections, outgoing relationships, certificate
     * entries and its certificate. The copy is registered before any recursion, so relationships
     * and entries that lead back here get the same copy.
     */
    private RealEstate copyRealEstate(CSDynamicBaseEntity containingEntity, boolean containingIsOwner, RealEstate realEstate, FunctionalUnit fuResult) throws Exception {

        RealEstate realEstateCopy = (RealEstate) lookupEntity(realEstate.getBusinessEntityDescriptorId(), realEstate.getId());

        if (realEstateCopy == null) {
            // newInstance on the source gives the copy the source's own subtype.
            realEstateCopy = realEstate.newInstance();
            // The copy is filled from the object CSCollateralRuleContainer returns for the source,
            // not from the source directly; links and child collections are excluded and rebuilt
            // below.
            BeanUtils.copyProperties(realEstateCopy,
                    CSCollateralRuleContainer.getImplementation(realEstate),
                    new String[]{"realEstateRelFrom", "realEstateReaiRelTo", "realEstateRelTo", "propertyCertificate", "propertyCertEntries",
                            "realEstateProtections", "cadastreBuildingNumbers", "lotSimplifiedEvidence", "constructionRightUsages"});
            addToEntitiesToBeSaved(realEstateCopy, containingEntity, containingIsOwner);

            // cadastreBuildingNumbers
            final Set<RealEstateBuildingNumber> cadastreBuildingNumbers = realEstate.getCadastreBuildingNumbers();
            // Building numbers and protections are not looked up, so each one gets a new copy
            // placed right after this real estate.
            if (cadastreBuildingNumbers != null) {
                Set<RealEstateBuildingNumber> cadastreBuildingNumbersCopy = new HashSet<>();
                for (RealEstateBuildingNumber realEstateBuildingNumber : cadastreBuildingNumbers) {
                    RealEstateBuildingNumber realEstateBuildingNumberCopy = new RealEstateBuildingNumber();
                    BeanUtils.copyProperties(realEstateBuildingNumberCopy, realEstateBuildingNumber);
                    addToEntitiesToBeSaved(realEstateBuildingNumberCopy, realEstateCopy, true);
                    realEstateBuildingNumberCopy.setRealEstate(realEstateCopy);
                    cadastreBuildingNumbersCopy.add(realEstateBuildingNumberCopy);
                }
                realEstateCopy.setCadastreBuildingNumbers(cadastreBuildingNumbersCopy);
            }

            // realEstateProtections
            final Set<RealEstateProtection> realEstateProtections = realEstate.getRealEstateProtections();
            if (realEstateProtections != null) {
                Set<RealEstateProtection> realEstateProtectionsCopy = new HashSet<>();
                for (RealEstateProtection realEstateProtection : realEstateProtections) {
                    RealEstateProtection realEstateProtectionCopy = new RealEstateProtection();
                    BeanUtils.copyProperties(realEstateProtectionCopy, realEstateProtection);
                    realEstateProtectionCopy.setRealEstate(realEstateCopy);
                    addToEntitiesToBeSaved(realEstateProtectionCopy, realEstateCopy, true);
                    realEstateProtectionsCopy.add(realEstateProtectionCopy);
                }
                realEstateCopy.setRealEstateProtections(realEstateProtectionsCopy);
            }

            // realEstateRelationshipsFrom
            final Set<RealEstateRelationship> realEstateRelationshipsFrom = realEstate.getRealEstateRelFrom();
            if (realEstateRelationshipsFrom != null) {
                for (RealEstateRelationship realEstateRelationship : realEstateRelationshipsFrom) {
                    // An outgoing relationship is copied once; its target real estate is copied
                    // recursively and placed before the relationship.
                    RealEstateRelationship realEstateRelationshipCopy = (RealEstateRelationship) lookupEntity(realEstateRelationship.getBusinessEntityDescriptorId(), realEstateRelationship.getId());
                    if (realEstateRelationshipCopy == null) {
                        realEstateRelationshipCopy = new RealEstateRelationship();
                        BeanUtils.copyProperties(realEstateRelationshipCopy, realEstateRelationship,
                                new String[]{"realEstateFrom", "realEstateTo"});
                        addToEntitiesToBeSaved(realEstateRelationshipCopy, realEstateCopy, true);
                        realEstateRelationshipCopy.setRealEstateFrom(realEstateCopy);
                        // getRealEstateTo is used without a null check, so every outgoing
                        // relationship needs a target.
                        RealEstate realEstateToCopy = copyRealEstate(realEstateRelationshipCopy, false, realEstateRelationship.getRealEstateTo(), fuResult);
                        realEstateRelationshipCopy.setRealEstateTo(realEstateToCopy);
                        realEstateToCopy.getRealEstateRelTo().add(realEstateRelationshipCopy);

                    }
                    // Adds into the copy's own set, created by the new instance because
                    // realEstateRelFrom was excluded from copyProperties.
                    realEstateCopy.getRealEstateRelFrom().add(realEstateRelationshipCopy);
                }
            }

            // Passes containingIsOwner false, so each new entry is placed just before this real
            // estate in the registry.
            final Set<PropertyCertificateEntry> propertyCertificateEntrySet = realEstate.getPropertyCertEntries();
            if (propertyCertificateEntrySet != null) {
                final Set<PropertyCertificateEntry> propertyCertificateEntrySetCopy = copyPropertyCertificateEntries(realEstateCopy, propertyCertificateEntrySet, false, fuResult);
                realEstateCopy.setPropertyCertEntries(propertyCertificateEntrySetCopy);
            }

            // Property Certificate
            PropertyCertificate propertyCertificate = realEstate.getPropertyCertificate();
            // A certificate without an id is not copied, and the copy keeps whatever certificate
            // copyProperties left, since the property was excluded.
            if (propertyCertificate!=null && propertyCertificate.getId()!=null) {
                PropertyCertificate propertyCertificateCopy = copyPropertyCertificate(fuResult, propertyCertificate);
                realEstateCopy.setPropertyCertificate(propertyCertificateCopy);
            }

            // Real Estate Relationship REAI
            {
                // assigned in copyRealEstateAssetItem !!!
                realEstateCopy.setRealEstateReaiRelTo(new HashSet<RealEstateRelationshipREAI>());
            }
        }

        return realEstateCopy;
    }

    /**
     * Linear scan of the registry by descriptor id and source id; null when nothing matches,
     * including when either argument matches no entry.
     */
    private AuditedEntity lookupEntity(String descriptorId, Long id) {
        for (IdentifiableEntity identifiableEntity : entitiesToSave) {
            // Comparing the key's id with the source id works because each key stores the source
            // id taken before it was nulled.
            if (identifiableEntity.getDescriptorId().equals(descriptorId) && identifiableEntity.getId().equals(id))
                return identifiableEntity.getEntity();
        }
        return null;
    }

    /**
     * Registers a copy once and hands its id to transientId. Placement: when the container is not
     * in the registry, the copy is appended; when containingPersists is true it goes right after
     * the container, otherwise right before it.
     */
    private void addToEntitiesToBeSaved(CSDynamicBaseEntity entityToAdd, CSDynamicBaseEntity containingEntity, boolean containingPersists) {
        //entity is already in, no need to process it again
        if (entitiesToSave.contains(new IdentifiableEntity<CSDynamicBaseEntity>(entityToAdd))) return;

        // The container may already have a null id; the key then uses its transientId, which is
        // the source id it was registered under.
        int containingEntityPos = entitiesToSave.indexOf(new IdentifiableEntity<CSDynamicBaseEntity>(containingEntity));
        if (containingEntityPos == -1) {
            entitiesToSave.add(new IdentifiableEntity(entityToAdd));
        } else {
            // With registry [A, B, C] and container B at 1: true inserts at 2, giving [A, B, X,
            // C]; false inserts at 1, giving [A, X, B, C]; if B is last, index 2 of a three-item
            // list, X is appended.
            if (containingPersists) {
                if ((containingEntityPos + 1) > (entitiesToSave.size() - 1)) {
                    entitiesToSave.add(new IdentifiableEntity(entityToAdd));
                } else {
                    entitiesToSave.add(containingEntityPos + 1, new IdentifiableEntity(entityToAdd));
                }

            } else {
                entitiesToSave.add(containingEntityPos, new IdentifiableEntity(entityToAdd));
            }

        }

        // Runs only for newly placed entries; an early return above leaves ids unchanged for
        // entities already registered.
        entityToAdd.setTransientId(entityToAdd.getId());
        entityToAdd.setId(null);
    }

    /**
     * Copies a pledger, linking it to the given functional unit and asset item copies, and copies
     * its cadastre share only when a certificate copy is supplied. For a pledger already copied it
     * only updates the functional unit and asset item links that are non-null, so a later call
     * from an asset item can attach an item to a pledger first copied at unit level.
     */
    private RealEstatePledger copyRealEstatePledger(CSDynamicBaseEntity containingEntity, boolean containingIsOwner, FunctionalUnit fuCopy, RealEstateAssetItem reItemCopy, PropertyCertificate pcCopy, RealEstatePledger pledger) throws Exception {
        RealEstatePledger pledgerCopy = (RealEstatePledger) lookupEntity(pledger.getBusinessEntityDescriptorId(), pledger.getId());

        if (pledgerCopy == null) {
            pledgerCopy = new RealEstatePledger();
            BeanUtils.copyProperties(pledgerCopy, pledger,
                    new String[]{"partnerRole", "prnSignatureSections", "cadastreREShare", "containers",
                            "functionalUnit", "realEstateAssetItem", "prnRealEstatePledgeShareContainers" });

            // Both links are set before registration; reItemCopy may be null here, as in the call
            // from executeCopy.
            pledgerCopy.setFunctionalUnit(fuCopy);
            pledgerCopy.setRealEstateAssetItem(reItemCopy);
            addToEntitiesToBeSaved(pledgerCopy, containingEntity, containingIsOwner);
            // cadastreREShare
            final RealEstateShare realEstateShare = pledger.getCadastreREShare();
            // The share copy goes before this pledger in the registry and records the pledger copy
            // among its pledgers.
            if (realEstateShare != null && pcCopy != null ) {
                RealEstateShare realEstateShareCopy = copyRealEstateShare(pcCopy, pledgerCopy, realEstateShare);
                pledgerCopy.setCadastreREShare(realEstateShareCopy);
                realEstateShareCopy.getRealEstatePledgers().add(pledgerCopy);
            }

            // Share containers are copied only in this mode; otherwise the copy keeps none,
            // because the property was excluded.
            if (elnnvMode) {
                Set<PrnRealEstatePledgeShareContainer> shareContainers = pledger.getPrnRealEstatePledgeShareContainers();
                if (shareContainers!=null) {

                    Set<PrnRealEstatePledgeShareContainer> shareContainersCopy = new HashSet<>();

                    for (PrnRealEstatePledgeShareContainer shareContainer : shareContainers) {
                        // Share containers without a pledge container are skipped and get no copy.
                        if (shareContainer.getPrnRealEstatePledgeContainer() == null) {
                            continue;
                        }

                        PrnRealEstatePledgeShareContainer shareContainerCopy = new PrnRealEstatePledgeShareContainer();
                        BeanUtils.copyProperties(shareContainerCopy, shareContainer,
                                new String[]{"realEstatePledger","prnRealEstatePledgeContainer"});

                        shareContainerCopy.setRealEstatePledger(pledgerCopy);
                        addToEntitiesToBeSaved(shareContainerCopy, pledgerCopy, true);

                        shareContainersCopy.add(shareContainerCopy);
                    }

                    pledgerCopy.setPrnRealEstatePledgeShareContainers(shareContainersCopy);
                }

                // Adds the source's container objects themselves to the copy's set; the containers
                // are not copied.
                pledgerCopy.getContainers().addAll(pledger.getContainers());
            }

        }
        else {
            // The existing copy is never overwritten with null; only supplied links replace the
            // previous ones.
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
     * Copies each pledger in the set with the same container and links; a null or empty set gives
     * an empty set.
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
