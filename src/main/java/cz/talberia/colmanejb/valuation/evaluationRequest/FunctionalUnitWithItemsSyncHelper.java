/*
 * Merges a parsed functional unit (tempFunctionalUnit or clonedFunctionalUnit) into the stored one
 * (functionalUnitInColman), covering its property certificates, its real estate asset items and
 * their pledgers. Each parsed certificate is first labelled NEW, YOUNGER, OLDER or SAME by
 * comparing its validity date with the active stored certificate of the same number and cadastre
 * territory. synchronizeREAIs and synchronizePropertyCertificate both branch on that label, so
 * categorisation has to run before them. Items are matched with the subtype-aware equals method.
 * Matched items are moved to the newest certificate listing their real estate, and unmatched ones
 * are recreated on the stored unit with copied children and pledgers. synchronizeREAIs refreshes
 * the commonRealEstatePledgers field, which createAndLinkRealEstateAssetItem falls back on when it
 * finds no local pledgers.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtectionREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.RealEstatePledgerUtils;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Each instance carries mutable state in commonRealEstatePledgers. The fallback pledgers used by
 * createAndLinkRealEstateAssetItem therefore depend on the latest synchronizeREAIs call made on
 * the same instance.
 */
public final class FunctionalUnitWithItemsSyncHelper extends FunctionalUnitSyncHelper {

    /**
     * Holds the pledgers shared by every real estate item of the stored unit, as computed by
     * getCommonPledgers. It starts empty and is replaced at the start of each synchronizeREAIs
     * call. If createAndLinkRealEstateAssetItem is called before that, it finds no fallback
     * pledgers and returns false whenever the certificate yields no local ones.
     */
    private Set<RealEstatePledger> commonRealEstatePledgers = new HashSet<>();

    /**
     * Resolved once per instance through EJBHelper when the helper is constructed. It is used only
     * to look up the business entity descriptor whose Java class is instantiated for new asset
     * items.
     */
    private final BusinessEntityManager businessEntityManager = (
        EJBHelper.getInstance().
            getEjb(BusinessEntityManager.class)
        );

    public FunctionalUnitWithItemsSyncHelper(CrudManager crudManager, RealEstatePledgerManager realEstatePledgerManager,
                                             DescriptionManager descriptionManager, PropertyCertificateManager propertyCertificateManager,
                                             CollateralAssetManager collateralAssetManager, MethodExecutionContext context) {
        // All collaborators are handed to the superclass; the crudManager and context used
        // throughout this class are reached from there.
        super(crudManager, realEstatePledgerManager, descriptionManager, propertyCertificateManager, collateralAssetManager, context);
    }

    /**
     * Sets realEstateID of each RealEstateAssetItem of the passed functionalUnit to its technical key.
     * RealEstates of its property certificates (and the real estates related to them) get their technical key
     * as realEstateID only if it is empty.
     * @param functionalUnit
     */
    public void assignTechnicalKeys(final FunctionalUnit functionalUnit){

        // A null unit leaves nothing to do. The unit's asset item and certificate collections are
        // iterated without null checks, so both must be non-null.
        if (functionalUnit == null) {
            return;
        }

        for (CollateralAssetItem collateralAssetItem : functionalUnit.getAssetItems()) {
            if (collateralAssetItem == null) {
                continue;
            }
            // Each item is cast without a type check, so any asset item that is not a
            // RealEstateAssetItem ends in ClassCastException. Unlike the real estates below, the
            // item's realEstateID is overwritten even when it is already set.
            RealEstateAssetItem realEstateAssetItem = unproxy((RealEstateAssetItem) collateralAssetItem);
            realEstateAssetItem.setRealEstateID(realEstateAssetItem.getTechnicalKey());
        }

        for (PropertyCertificate propertyCertificate : functionalUnit.getPropertyCertificates()) {
            if (propertyCertificate == null) {
                continue;
            }
            // Entry lists may be null and are then skipped. The real estates inside an entry get
            // their technical key only where realEstateID is empty, so IDs that are already set
            // are kept.
            if (propertyCertificate.getPropertyCertEntries() != null) {
                for (PropertyCertificateEntry propertyCertificateEntry : propertyCertificate.getPropertyCertEntries()) {
                    if (propertyCertificateEntry != null && propertyCertificateEntry.getRealEstates() != null) {
                        for (RealEstate realEstate : propertyCertificateEntry.getRealEstates()) {
                            if (StringUtils.isEmpty(realEstate.getRealEstateID())) {
                                realEstate.setRealEstateID(realEstate.getTechnicalKey());
                            }
                        }
                    }
                }
            }

            // Real estates attached directly to the certificate get the same fill-if-empty
            // treatment, and so do the real estates at the far end of their relationships.
            for (RealEstate realEstate : propertyCertificate.getRealEstates()) {

                if (realEstate == null) {
                    continue;
                }
                if (StringUtils.isEmpty(realEstate.getRealEstateID())) {
                    realEstate.setRealEstateID(realEstate.getTechnicalKey());
                }

                // Only one level of relationships is followed. For an outgoing relationship from
                // estate A to estate B, B gets its technical key if its ID is empty, but estates
                // related to B are not visited.
                for (RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelFrom()) {
                    if (realEstateRelationship != null && realEstateRelationship.getRealEstateTo() != null &&
                            StringUtils.isEmpty(realEstateRelationship.getRealEstateTo().getRealEstateID())) {
                        realEstateRelationship.getRealEstateTo().setRealEstateID(realEstateRelationship.getRealEstateTo().getTechnicalKey());
                    }
                }

                // Incoming relationships are handled the same way from the other end, filling the
                // ID of the estate the relationship starts from.
                for (RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelTo()) {
                    if (realEstateRelationship != null && realEstateRelationship.getRealEstateFrom() != null &&
                            StringUtils.isEmpty(realEstateRelationship.getRealEstateFrom().getRealEstateID())) {
                        realEstateRelationship.getRealEstateFrom().setRealEstateID(realEstateRelationship.getRealEstateFrom().getTechnicalKey());
                    }
                }
            }
        }
    }

    /**
     * For each certificate retrieves valuation category (by comparing date properties)
     * @param functionalUnitInColman
     * @param tempFunctionalUnit
     */
    public void categorisePropertyCertificates(final FunctionalUnit functionalUnitInColman, final FunctionalUnit tempFunctionalUnit){

        // A null certificate list means there is nothing to categorise, but the unit itself must
        // be non-null. Null certificates in the list are skipped.
        if (tempFunctionalUnit.getPropertyCertificates() == null){
            return;
        }

        for (PropertyCertificate ownershipCertificate : tempFunctionalUnit.getPropertyCertificates()) {
            if (ownershipCertificate == null){
                continue;
            }

            // The category is written onto the parsed certificate itself, which later steps read
            // back through getValuationCategory.
            categorisePropertyCertificate(functionalUnitInColman, ownershipCertificate);

        }
    }


    /**
     * Compares the validity date of the passed property certificate with the active property certificate in colman
     * with the same certificate number and cadastre territory.
     * Sets category based on comparison.
     * @param functionalUnitInColman
     * @param ownershipCertificate
     */

    public void categorisePropertyCertificate(final FunctionalUnit functionalUnitInColman, final PropertyCertificate ownershipCertificate){
        // The stored counterpart is looked up by certificate number and cadastre territory through
        // the superclass's getActivePropertyCertificate. Its absence means NEW; otherwise the two
        // dates are compared.
        PropertyCertificate propertyCertificate = getActivePropertyCertificate(functionalUnitInColman,
                ownershipCertificate.getOwnershipCertificateNumber(),
                ownershipCertificate.getCadastreTerritory());


        if (propertyCertificate != null) {

            // Once a counterpart exists, both validity dates are mandatory. A missing one throws
            // BaseException before any category is set, which also stops
            // categorisePropertyCertificates for the certificates still to come.
            if (propertyCertificate.getOwnershipCertValidityDate() == null || ownershipCertificate.getOwnershipCertValidityDate() == null ) {
                throw new BaseException("OwnershipCertValidityDate is null!");
            }

            // Dates are compared with Date.after and Date.before, which work to the millisecond. A
            // parsed validity one day later than the stored one gives YOUNGER, one day earlier
            // gives OLDER, and only identical instants give SAME.
            if (ownershipCertificate.getOwnershipCertValidityDate().after(propertyCertificate.getOwnershipCertValidityDate() )) {
                ownershipCertificate.setValuationCategory(PropertyCertificateCategory.YOUNGER.getText());
            } else if (ownershipCertificate.getOwnershipCertValidityDate().before(propertyCertificate.getOwnershipCertValidityDate())) {
                ownershipCertificate.setValuationCategory(PropertyCertificateCategory.OLDER.getText());
            } else {
                ownershipCertificate.setValuationCategory(PropertyCertificateCategory.SAME.getText());
            }
        } else {
            // With no active stored counterpart the certificate is NEW, and its dates are not
            // checked at all.
            ownershipCertificate.setValuationCategory(PropertyCertificateCategory.NEW.getText());
        }
    }


    /**
     *  Property certificates for passed {@link FunctionalUnit} should already have their {@link PropertyCertificateCategory}
     *  categorized. Each of them is synchronized into functionalUnitInColman
     *  (see {@link #synchronizePropertyCertificate(FunctionalUnit, PropertyCertificate)}), afterwards the certificates
     *  of the cloned unit are cleared and functionalUnitInColman is saved.
     *
     * @param functionalUnitInColman
     * @param clonedFunctionalUnit
     */
    public void synchronizePropertyCertificates(final FunctionalUnit functionalUnitInColman, final FunctionalUnit clonedFunctionalUnit){

        // A null list returns early without saving the stored unit. Otherwise the unit is saved
        // once, after all certificates have been processed.
        if (clonedFunctionalUnit.getPropertyCertificates() == null){
            return;
        }

        for (PropertyCertificate ownershipCertificate : clonedFunctionalUnit.getPropertyCertificates()) {
            if (ownershipCertificate == null){
                continue;
            }

            // Each certificate is handled on its own. Depending on its category it is linked to
            // functionalUnitInColman, passed to removePropertyCertificate, or left alone.
            synchronizePropertyCertificate(functionalUnitInColman,ownershipCertificate);
        }
        // remove not linked property certs
        clonedFunctionalUnit.getPropertyCertificates().clear();
        // The list is cleared only after the loop, because the loop iterates that same collection.
        // Certificates linked in the loop remain reachable through functionalUnitInColman, which
        // is saved here.
        crudManager.save(functionalUnitInColman, context);
    }

    /**
     * Synchronizes given property certificate into functionalUnitInColman based on its valuation category.
     * @param functionalUnitInColman
     * @param ownershipCertificate
     */

    public void synchronizePropertyCertificate(final FunctionalUnit functionalUnitInColman, final PropertyCertificate ownershipCertificate){
        // The active counterpart is looked up again rather than kept from categorisation, so the
        // branch taken depends on the current lookup as well as on the stored category. An OLDER
        // certificate that has a counterpart, or a non-NEW one that has none, matches no branch
        // and nothing happens.
        PropertyCertificate propertyCertificate = unproxy( getActivePropertyCertificate(functionalUnitInColman,
                ownershipCertificate.getOwnershipCertificateNumber(),
                ownershipCertificate.getCadastreTerritory()));

        if (propertyCertificate != null) {
            // YOUNGER means the parsed certificate replaces the stored one. It is linked to
            // functionalUnitInColman on both sides and the stored certificate is set to state
            // "outdated". handleThirdPartyPledges receives the stored entries first and the parsed
            // entries second. removeREAIsFromPropertyCertificate then runs on the parsed
            // certificate, which is saved before its document.
            if (PropertyCertificateCategory.YOUNGER.getText().equals(ownershipCertificate.getValuationCategory())) {
                functionalUnitInColman.getPropertyCertificates().add(ownershipCertificate);       // link PC
                ownershipCertificate.setFunctionalUnit(functionalUnitInColman);
                propertyCertificate.setState("outdated"); // hide it from colman

                handleThirdPartyPledges(propertyCertificate.getPropertyCertEntries(), ownershipCertificate.getPropertyCertEntries());

                removeREAIsFromPropertyCertificate(ownershipCertificate);

                crudManager.save(ownershipCertificate, context);
                crudManager.save(ownershipCertificate.getDocument(),context);

            } else if (PropertyCertificateCategory.SAME.getText().equals(ownershipCertificate.getValuationCategory())) {
                // TODO refactor using handleThirdPartyPledges
                removePropertyCertificate(ownershipCertificate);
            }
        } else if (PropertyCertificateCategory.NEW.getText().equals(ownershipCertificate.getValuationCategory())) {
            // NEW with no stored counterpart is linked the same way as YOUNGER, but there is no
            // stored certificate to mark outdated and no pledge handling.
            functionalUnitInColman.getPropertyCertificates().add(ownershipCertificate);       // link PC
            ownershipCertificate.setFunctionalUnit(functionalUnitInColman);
            removeREAIsFromPropertyCertificate(ownershipCertificate);

            crudManager.save(ownershipCertificate, context);
            crudManager.save(ownershipCertificate.getDocument(),context);
        }
    }

    /**
     *
     * @param functionalUnitInColman
     * @param tempFunctionalUnit
     * @return true if all certificates and their REAIs are synchronized
     */
    public boolean synchronizeREAIs(final FunctionalUnit functionalUnitInColman, final FunctionalUnit tempFunctionalUnit){

        // The shared fallback pledger set is recomputed from the stored unit before any item is
        // created. Every createAndLinkRealEstateAssetItem call below therefore sees the common
        // pledgers as a snapshot taken at this point.
        commonRealEstatePledgers = getCommonPledgers(functionalUnitInColman);
        // Starts true and is only ever cleared or AND-ed with later results, so one failing item
        // makes the whole result false. Changes already saved for other items stay in place.
        boolean matching = true;
        // One set is reused for every certificate and cleared at the start of each, so a
        // certificate's unmatched items are linked only within that certificate's pass.
        Set<RealEstateAssetItem> newREAIs = new HashSet<>();

        // The parsed unit's certificate list and its elements must be non-null here, since no null
        // entries are skipped in this loop.
        for (PropertyCertificate ownershipCertificate : tempFunctionalUnit.getPropertyCertificates()) {
            newREAIs.clear();

            // REAIs are linked directly from parser to PC (if they are not, sth is wrong)
            for (RealEstateAssetItem realEstateAssetItem : ownershipCertificate.getRealEstateAssetItems()) {

                // Matching uses this class's equals, so for subtypes such as PlannedLot it depends
                // on their attributes rather than on realEstateID. The first equal stored item
                // wins.
                RealEstateAssetItem realEstateAssetItemInColman = getREAIFromColman(functionalUnitInColman, realEstateAssetItem);
                if (realEstateAssetItemInColman != null) {
                    PropertyCertificate propertyCertificateInColman = realEstateAssetItemInColman.getPropertyCertificate();
                    // Relinking happens only when the stored item's certificate is strictly older
                    // than the parsed certificate, and that stored date must be set. If the stored
                    // certificate is as new or newer, or the parsed date is missing, the item is
                    // left untouched and still counts as matching.
                    if (propertyCertificateInColman != null && ownershipCertificate.getOwnershipCertValidityDate() != null
                            && propertyCertificateInColman.getOwnershipCertValidityDate().before(ownershipCertificate.getOwnershipCertValidityDate())) {
                        // An OLDER parsed certificate facing an item that sits on an even older
                        // stored certificate is reported as a mismatch, and nothing is changed.
                        if (PropertyCertificateCategory.OLDER.getText().equals(ownershipCertificate.getValuationCategory())) {
                            matching = false;
                        } else {
                            // Other categories move the item to the stored certificate with the
                            // latest validity date that lists its real estate. Finding no such
                            // certificate is a mismatch, and the item is skipped.
                            PropertyCertificate pcToLinkREAI = getNewestPropertyCertificateContainingRealEstate(functionalUnitInColman, realEstateAssetItem.getRealEstateID());
                            if (pcToLinkREAI == null) {
                                matching = false;
                                continue;
                            }
                            // remove link and link PC holding real estates
                            propertyCertificateInColman.getRealEstateAssetItems().remove(realEstateAssetItemInColman);
                            realEstateAssetItemInColman.setPropertyCertificate(pcToLinkREAI);
                            pcToLinkREAI.getRealEstateAssetItems().add(realEstateAssetItemInColman);

                            // reassign or remove pledgers using shares of the linked PC
                            rearrangeRealEstatePledgers(realEstateAssetItemInColman, pcToLinkREAI);

                            // persist
                            crudManager.save(realEstateAssetItemInColman, context);
                            // The item, its new certificate and the whole stored unit are saved
                            // for each relinked item, not once at the end.
                            crudManager.save(pcToLinkREAI, context);
                            crudManager.save(functionalUnitInColman, context);
                        }
                    }
                } else {
                    // REAI was not matched, new entity, save for later
                    newREAIs.add(realEstateAssetItem);
                }
            }
            // Link new REAI due to PC new, younger or same
            for (RealEstateAssetItem realEstateAssetItem : newREAIs) {

                // Unmatched items are handled after all of this certificate's items have been
                // checked. The lookup uses the parsed item's realEstateID, so an item with an
                // empty ID finds nothing and takes the no-certificate branch.
                PropertyCertificate propertyCertificateInColman = getNewestPropertyCertificateContainingRealEstate(functionalUnitInColman, realEstateAssetItem.getRealEstateID());

                if (propertyCertificateInColman != null) {
                    // A stored certificate newer than the parsed one never receives the item. NEW,
                    // YOUNGER and OLDER record a mismatch, while SAME leaves matching unchanged
                    // and creates nothing.
                    if (ownershipCertificate.getOwnershipCertValidityDate() != null && propertyCertificateInColman.getOwnershipCertValidityDate().after(ownershipCertificate.getOwnershipCertValidityDate())) {
                        // PC in Colman is newer than parsed
                        if (PropertyCertificateCategory.NEW.getText().equals(ownershipCertificate.getValuationCategory())) {
                            // not possible
                            matching=false;
                        } else if (PropertyCertificateCategory.YOUNGER.getText().equals(ownershipCertificate.getValuationCategory())) {
                            // not possible, PC in colman made it outdated
                            matching=false;
                        } else if (PropertyCertificateCategory.OLDER.getText().equals(ownershipCertificate.getValuationCategory())) {
                            matching=false;
                        }
                    } else if (ownershipCertificate.getOwnershipCertValidityDate() != null && propertyCertificateInColman.getOwnershipCertValidityDate().before(ownershipCertificate.getOwnershipCertValidityDate())) {
                        // not possible, should not happen
                        if (PropertyCertificateCategory.OLDER.getText().equals(ownershipCertificate.getValuationCategory())) {
                            // A stored certificate older than the parsed one gets no item either,
                            // and only OLDER counts this as a mismatch.
                            matching=false;
                        }
                    } else {
                        // This branch is reached when both dates are equal, and also when the
                        // parsed certificate has no validity date, because both comparisons above
                        // then fail. NEW, YOUNGER and SAME create a copy of the item on the found
                        // certificate; OLDER does nothing and keeps matching as it was.
                        if (PropertyCertificateCategory.NEW.getText().equals(ownershipCertificate.getValuationCategory())) {
                            // should not find anything
                            // use found PC, link REAI
                            matching &= createAndLinkRealEstateAssetItem(functionalUnitInColman, propertyCertificateInColman, realEstateAssetItem);

                        } else if (PropertyCertificateCategory.YOUNGER.getText().equals(ownershipCertificate.getValuationCategory())) {
                            // impossible, this should not happen, is outdated by the colman PC
                            // use found PC, link REAI
                            matching &= createAndLinkRealEstateAssetItem(functionalUnitInColman, propertyCertificateInColman, realEstateAssetItem);

                        } else if (PropertyCertificateCategory.SAME.getText().equals(ownershipCertificate.getValuationCategory())) {
                            // use found PC, link REAI
                            matching &= createAndLinkRealEstateAssetItem(functionalUnitInColman, propertyCertificateInColman, realEstateAssetItem);

                        }
                    }
                } else {
                    // No stored certificate lists this real estate. NEW and YOUNGER cannot link the
                    // item and report a mismatch, OLDER is a mismatch, and SAME does nothing.
                    if (PropertyCertificateCategory.NEW.getText().equals(ownershipCertificate.getValuationCategory())) {
                        // propertyCertificateInColman is null here, so
                        // createAndLinkRealEstateAssetItem returns false at once and matching
                        // becomes false without anything being created.
                        matching &= createAndLinkRealEstateAssetItem(functionalUnitInColman, propertyCertificateInColman, realEstateAssetItem);

                    } else if (PropertyCertificateCategory.YOUNGER.getText().equals(ownershipCertificate.getValuationCategory())) {
                        // impossible
                        matching &= createAndLinkRealEstateAssetItem(functionalUnitInColman, propertyCertificateInColman, realEstateAssetItem);

                    } else if (PropertyCertificateCategory.OLDER.getText().equals(ownershipCertificate.getValuationCategory())) {
                        matching=false;

                    }
                }
            }
        }
        // True only if no item on any parsed certificate produced a mismatch. A false result does
        // not undo earlier saves.
        return matching;
    }

    /**
     * Creates {@link RealEstateAssetItem} on given {@link FunctionalUnit} linked to given propertyCertificate.
     * Copies all available properties from given REAI to the new REAI and performs save operations in colman.
     * @param functionalUnit
     * @param propertyCertificate
     * @param realEstateAssetItem
     * @return true if REAI is created and has at least one pledger.
     */
    public boolean createAndLinkRealEstateAssetItem(FunctionalUnit functionalUnit, PropertyCertificate propertyCertificate, RealEstateAssetItem realEstateAssetItem) {

        // TODO check for null before all crudManager.save operation

        // TODO organize and make it readable
        if (propertyCertificate == null) {
            // Without a target certificate nothing is created and false is returned. This is how
            // the no-certificate branches of synchronizeREAIs produce a mismatch.
            return false;
        }
        // Local pledgers come from the stored item with the smallest realEstateID that also sits
        // on this certificate. A null or empty set falls back to the pledgers common to every
        // item, and with none at all the item is not created.
        Set<RealEstatePledger> pledgers = getLocalPledgers(functionalUnit, propertyCertificate);
        if (CollectionUtils.isEmpty(pledgers)) {
            pledgers = commonRealEstatePledgers;
        }

        if (CollectionUtils.isEmpty(pledgers)) {
            return false;
        }

        // The new item is instantiated from the descriptor's Java class for the parsed item's
        // runtime class. The later casts to ConstructionRightREAI and LotREAI rely on that class
        // being the same subtype as the parsed item.
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntity(realEstateAssetItem.getClass());
        RealEstateAssetItem newRealEstateAssetItem = null;
        try {
            newRealEstateAssetItem = (RealEstateAssetItem)entityDescriptor.getJavaClass().newInstance();
            // Remaining properties are copied from the parsed item. Each excluded property is
            // handled another way: rebuilt below as a fresh child pointing at the new item, set
            // explicitly (asset, certificate, pledgers, and relationships through the superclass
            // helper), or left unset (id, history records, evaluation request).
            BeanUtils.copyProperties(
                newRealEstateAssetItem, realEstateAssetItem, new String[] {
                    "id",
                    "asset",
                    "assetItemHistoryRecords",
                    "evaluationRequest",
                    "reProtectionsReai",
                    "reBuildingNumReai",
                    "realEstatePledgers",
                    "propertyCertificate",
                    "realEstateRelFrom",
                    "consRightUsagesReai",
                    "lotSimEvidenceReai"
                }
                );
        } catch (Exception exception) {
            // Any reflection or copy failure is printed and reported as false before the new item
            // is attached to anything.
            exception.printStackTrace();
            return false;
        }
        // The description containers are set to null after the copy, so the new item starts
        // without any.
        newRealEstateAssetItem.setPrnRealEstateAdditionalDescContainers(null);
        // Both directions of the unit and certificate links are set in memory; the new item is
        // first persisted at the save further down.
        functionalUnit.getAssetItems().add(newRealEstateAssetItem);
        newRealEstateAssetItem.setAsset(functionalUnit);
        propertyCertificate.getRealEstateAssetItems().add(newRealEstateAssetItem);
        newRealEstateAssetItem.setPropertyCertificate(propertyCertificate);
        // copy realEstateProtections to the new REAI
        Set<RealEstateProtectionREAI> realEstateProtectionREAIs = realEstateAssetItem.getReProtectionsReai();
        if (realEstateProtectionREAIs != null) {
            // Protection children are new instances, with id and back-reference excluded from the
            // copy and repointed at the new item, so the parsed item's children are not shared. A
            // copy failure here or in the child loops below returns false after the new item was
            // already added to the unit's and certificate's collections, though not saved.
            Set<RealEstateProtectionREAI> realEstateProtectionREAIsCopy = new HashSet<>();
            for (RealEstateProtectionREAI realEstateProtectionREAI : realEstateProtectionREAIs) {
                RealEstateProtectionREAI realEstateProtectionREAICopy = new RealEstateProtectionREAI();
                try {
                    BeanUtils.copyProperties(realEstateProtectionREAICopy, realEstateProtectionREAI, new String[] {"id", "realEstateAssetItem"});
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                    return false;
                }
                realEstateProtectionREAICopy.setRealEstateAssetItem(newRealEstateAssetItem);
                realEstateProtectionREAIsCopy.add(realEstateProtectionREAICopy);
            }
            newRealEstateAssetItem.setReProtectionsReai(realEstateProtectionREAIsCopy);
        }

        // copy realEstateBuildingNumbers to the new REAI
        Set<RealEstateBuildingNumberREAI> realEstateBuildingNumberREAIs = realEstateAssetItem.getReBuildingNumReai();
        if (realEstateBuildingNumberREAIs != null) {
            // Building numbers are copied the same way as protections: as fresh instances with id
            // and back-reference excluded, and with their parent set to the new item.
            Set<RealEstateBuildingNumberREAI> realEstateBuildingNumberREAIsCopy = new HashSet<>();
            for (RealEstateBuildingNumberREAI realEstateBuildingNumberREAI : realEstateBuildingNumberREAIs) {
                RealEstateBuildingNumberREAI realEstateBuildingNumberREAICopy = new RealEstateBuildingNumberREAI();
                try {
                    BeanUtils.copyProperties(realEstateBuildingNumberREAICopy, realEstateBuildingNumberREAI, new String[] {"id", "realEstateAssetItem"});
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                    return false;
                }
                realEstateBuildingNumberREAICopy.setRealEstateAssetItem(newRealEstateAssetItem);
                realEstateBuildingNumberREAIsCopy.add(realEstateBuildingNumberREAICopy);
            }
            newRealEstateAssetItem.setReBuildingNumReai(realEstateBuildingNumberREAIsCopy);
        }

        // ConstructionRightREAI
        if (realEstateAssetItem instanceof ConstructionRightREAI) {
            // Usage children are copied only for construction rights, each pointed at the new item
            // cast to ConstructionRightREAI.
            ConstructionRightREAI constructionRightREAI = (ConstructionRightREAI) realEstateAssetItem;
            Set<ConstructionRightUsageREAI> constructionRightUsageREAIs = constructionRightREAI.getConsRightUsagesReai();
            if (constructionRightUsageREAIs != null) {
                Set<ConstructionRightUsageREAI> constructionRightUsageREAIsCopy = new HashSet<>();
                for (ConstructionRightUsageREAI constructionRightUsageREAI : constructionRightUsageREAIs) {
                    ConstructionRightUsageREAI constructionRightUsageREAICopy = new ConstructionRightUsageREAI();
                    try {
                        BeanUtils.copyProperties(constructionRightUsageREAICopy, constructionRightUsageREAI, new String[] {"id", "constructionRight"});
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        e.printStackTrace();
                        return false;
                    }
                    constructionRightUsageREAICopy.setConstructionRight((ConstructionRightREAI) newRealEstateAssetItem);
                    constructionRightUsageREAIsCopy.add(constructionRightUsageREAICopy);
                }
                ((ConstructionRightREAI)newRealEstateAssetItem).setConsRightUsagesReai(constructionRightUsageREAIsCopy);
            }
        }

        // LotREAI
        if (realEstateAssetItem instanceof LotREAI) {
            // A lot has at most one simplified evidence record. It is copied as a new instance and
            // linked both ways to the new item.
            LotREAI lotREAI = (LotREAI) realEstateAssetItem;
            LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAI = lotREAI.getLotSimEvidenceReai();
            if (lotSimplifiedEvidenceREAI != null) {
                LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAICopy = new LotSimplifiedEvidenceREAI();
                try {
                    BeanUtils.copyProperties(lotSimplifiedEvidenceREAICopy, lotSimplifiedEvidenceREAI, new String[] {"id", "lotReai"});
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                    return false;
                }
                lotSimplifiedEvidenceREAICopy.setLotReai((LotREAI) newRealEstateAssetItem);
                ((LotREAI)newRealEstateAssetItem).setLotSimEvidenceReai(lotSimplifiedEvidenceREAICopy);
            }
        }

        // The item is saved before relationships and pledgers are created for it. It is then saved
        // again together with the certificate and the unit once those exist.
        crudManager.save(newRealEstateAssetItem, context);

        // Relationships are created from the certificate through the superclass helper, because
        // the parsed item's realEstateRelFrom was excluded from the copy.
        createRealEstateRelationshipsForREAI(newRealEstateAssetItem, propertyCertificate);

        // Each pledger in the chosen set is copied onto the new item. A copy failure inside stops
        // pledger creation, but this method still returns true.
        createRealEstatePledgersForREAI(newRealEstateAssetItem, pledgers);

        crudManager.save(newRealEstateAssetItem, context);
        crudManager.save(propertyCertificate, context);
        crudManager.save(functionalUnit, context);

        return true;
    }

    /**
     * Creates {@link RealEstatePledger}s for the given realEstateAssetItem as copies of the given pledgers.
     * Each new pledger is linked to the share, partner and functional unit of the pledger it was copied from.
     * @param realEstateAssetItem
     * @param pledgers
     */
    public void createRealEstatePledgersForREAI(RealEstateAssetItem realEstateAssetItem, Set<RealEstatePledger> pledgers){
        // The pledger set must be non-null, and an empty set creates nothing. Each source pledger
        // yields one new pledger, saved individually.
        for (RealEstatePledger realEstatePledger : pledgers) {
            RealEstatePledger newPledger = new RealEstatePledger();
            EntityUtil.setBaseFields(newPledger);

            try {
                // Association properties are excluded and relinked explicitly below, so the new
                // pledger gets its own links rather than the source's item and containers.
                BeanUtils.copyProperties(newPledger, realEstatePledger, new String[]{"id", "partnerRole", "prnSignatureSections", "cadastreREShare", "containers", "functionalUnit", "realEstateAssetItem"});
            } catch (Exception exception) {
                exception.printStackTrace();
                // On a copy failure the method stops. Pledgers created earlier in the loop are
                // already saved and kept, later ones are never created, and the caller is not
                // told.
                return; //TODO nevracet false?
            }

            newPledger.setPrnRealEstatePledgeShareContainers(null);

            // A pledger tied to a cadastre share is attached to that same share. Otherwise it is
            // attached to the same partner, which must then be non-null, and to the same sjm
            // partner when there is one.
            if (realEstatePledger.getCadastreREShare() != null) {
                newPledger.setCadastreREShare(realEstatePledger.getCadastreREShare());
                realEstatePledger.getCadastreREShare().getRealEstatePledgers().add(newPledger);
            } else {
                newPledger.setPartner(realEstatePledger.getPartner());
                realEstatePledger.getPartner().getPartnerRoles().add(newPledger);

                newPledger.setSjmPartner(realEstatePledger.getSjmPartner());
                if (realEstatePledger.getSjmPartner() != null) {
                    realEstatePledger.getSjmPartner().getPartnerRolesSjm().add(newPledger);
                }
            }

            // The functional unit is taken from the source pledger rather than from the item, and
            // it must be non-null.
            newPledger.setFunctionalUnit(realEstatePledger.getFunctionalUnit());
            realEstatePledger.getFunctionalUnit().getRealEstatePledgers().add(newPledger);

            // Both directions of the item link are set before the save, so the new pledger appears
            // in the item's collection immediately.
            newPledger.setRealEstateAssetItem(realEstateAssetItem);
            realEstateAssetItem.getRealEstatePledgers().add(newPledger);

            crudManager.save(newPledger, context);
        }
    }

    /**
     * For each {@link RealEstatePledger} from passed REAI determines which {@link RealEstateShare} of the passed
     * certificate has the same owner. Pledgers with such a share are linked to it (or get its ownership share as
     * pledge share), pledgers without any share are deleted.
     *
     * @param realEstateAssetItem
     * @param propertyCertificate
     */
    public void rearrangeRealEstatePledgers(RealEstateAssetItem realEstateAssetItem, PropertyCertificate propertyCertificate){

        // Nothing changes when the item has no pledgers or the certificate has no shares; in the
        // latter case the existing pledgers stay as they are.
        if (realEstateAssetItem == null || realEstateAssetItem.getRealEstatePledgers() == null) {
            return;
        }
        if (propertyCertificate == null || propertyCertificate.getRealEstateShares() == null) {
            // TODO  delete them?
            return;
        }

        // Each pledger is paired with a share of the certificate held by the same owner. Pledgers
        // with no such share are absent from the map.
        Map<RealEstatePledger, RealEstateShare> pledgerConnections = getOwnersIntersection(realEstateAssetItem.getRealEstatePledgers(), propertyCertificate.getRealEstateShares());
        // If no pledger matches any share, the method returns before the deletion step. Pledgers
        // are therefore deleted only when at least one other pledger on the item matched.
        if (pledgerConnections == null || pledgerConnections.isEmpty()) {
            return;
        }

        Set<RealEstatePledger> removablePledgers = new HashSet<>();
        for (RealEstatePledger realEstatePledger : realEstateAssetItem.getRealEstatePledgers()) {
            if(pledgerConnections.containsKey(realEstatePledger)){
                // set new real estate share
                if (realEstatePledger.getCadastreREShare() != null) {
                    RealEstateShare realEstateShare = pledgerConnections.get(realEstatePledger);
                    realEstatePledger.getCadastreREShare().getRealEstatePledgers().remove(realEstatePledger);
                    realEstatePledger.setCadastreREShare(realEstateShare);
                    realEstateShare.getRealEstatePledgers().add(realEstatePledger);
                    crudManager.save(realEstatePledger, context);
                    crudManager.save(realEstateShare, context);
                } else {
                    // A pledger without a share keeps its partner and takes the matched share's
                    // ownership share as its pledge share.
                    realEstatePledger.setPledgeShare(pledgerConnections.get(realEstatePledger).getOwnershipShare());
                    //TODO sync etc?
                    crudManager.save(realEstatePledger, context);
                }
            } else {
                // otherwise no remaining real estate share means that the pledge owner is no longer valid owner
                removablePledgers.add(realEstatePledger);
            }
        }
        // delete pledgers not holding any REshare (inner collection)
        for (RealEstatePledger realEstatePledger : removablePledgers) {
            // Deletion runs after the loop, so the iteration over the item's pledger set finishes
            // before deleteRealEstatePledger is called.
            deleteRealEstatePledger(realEstatePledger);
        }
    }

    /** Maps each {@link RealEstatePledger} to the first {@link RealEstateShare} with the same owner.
     * Returns null if either collection is empty. */
    public Map<RealEstatePledger, RealEstateShare> getOwnersIntersection(Set<RealEstatePledger> realEstatePledgers, Set<RealEstateShare> realEstateShares) {
        // Returns null, not an empty map, when either input is null or empty;
        // rearrangeRealEstatePledgers checks for both.
        if (CollectionUtils.isEmpty(realEstatePledgers) || CollectionUtils.isEmpty(realEstateShares)) {
            return null;
        }

        Map<RealEstatePledger, RealEstateShare> result = new HashMap<>();
        for (RealEstatePledger realEstatePledger : realEstatePledgers) {
            for (RealEstateShare realEstateShare : realEstateShares) {
                // The first share with the same owner wins, so when several shares have one owner,
                // the set's iteration order decides which share is picked.
                if (RealEstatePledgerUtils.isSameOwner(realEstateShare, realEstatePledger)) {
                    result.put(realEstatePledger, realEstateShare);
                    break; // only one same partner is sufficient to keep pledger valid
                }
            }
        }

        return result;
    }

    public PropertyCertificate getNewestPropertyCertificateContainingRealEstate(FunctionalUnit functionalUnit, String realEstateId){
        // An empty ID or a missing unit returns null without running the query, and callers treat
        // that as no certificate found.
        if (StringUtils.isEmpty(realEstateId) || functionalUnit == null) {
            return null;
        }

        // The query filters only on unit and real estate ID, not on certificate state, so a
        // certificate set to "outdated" can still be returned if it has the latest validity date.
        // Rows are ordered by validity date descending, so the first row is the newest
        // certificate.
        String jpql = "SELECT propertyCertificate FROM " + PropertyCertificate.class.getSimpleName()
                        + " propertyCertificate LEFT JOIN propertyCertificate.realEstates realEstates"
                        + " WHERE propertyCertificate.functionalUnit = ? AND realEstates.realEstateID = ?"
                        + " ORDER BY propertyCertificate.ownershipCertValidityDate DESC";

        List<PropertyCertificate> result = crudManager.runJPQLQuery(jpql, PropertyCertificate.class,
                new Object[]{functionalUnit, realEstateId});

        return CollectionUtils.isNotEmpty(result) ? result.get(0) : null;
    }

    /**
     * Returns the non-null items as REAIs sorted by their realEstateID.
     */
    public List<RealEstateAssetItem> sortByTechnicalId(Set<CollateralAssetItem> collateralAssetItems) {

        // A fresh LinkedList is returned, empty for a null input; the input set itself is not
        // reordered.
        List<RealEstateAssetItem> result = new LinkedList<>();
        if (collateralAssetItems == null) {
            return result;
        }

        for (CollateralAssetItem collateralAssetItem : collateralAssetItems) {
            if (collateralAssetItem == null) {
                continue;
            }
            // Items are cast without a type check, so any item that is not a real estate item
            // causes ClassCastException.
            result.add((RealEstateAssetItem) collateralAssetItem);
        }

        Collections.sort(result, new Comparator<RealEstateAssetItem>() {
            @Override
            public int compare(RealEstateAssetItem o1, RealEstateAssetItem o2) {
                String id1 = o1.getRealEstateID();
                String id2 = o2.getRealEstateID();
                if (id1 == null || id2 == null) {
                    // Null IDs sort after all non-null ones and tie with each other. With IDs "B",
                    // null and "A", the order becomes "A", "B", null.
                    return id1 == null ? (id2 == null ? 0 : 1) : -1;
                }
                // Comparison is lexicographic through String.compareTo, so "10" sorts before "9".
                return id1.compareTo(id2);
            }
        });

        return result;
    }

    /**
     * Returns the stored unit's item, not the certificate's. It picks the lowest realEstateID, in
     * sortByTechnicalId order, among the unit's items equal to some item on the certificate, or
     * null when none is. Both the unit and the certificate's item set must be non-null.
     */
    public RealEstateAssetItem getCommonREAIWithSmallestTechnicalID(FunctionalUnit functionalUnit, PropertyCertificate propertyCertificate) {

        List<RealEstateAssetItem> sortedRealEstateAssetItemsOnFU = sortByTechnicalId(functionalUnit.getAssetItems());

        for (int i = 0; i < sortedRealEstateAssetItemsOnFU.size(); i++) {
            for (RealEstateAssetItem realEstateAssetItem : propertyCertificate.getRealEstateAssetItems()) {
                // Because the sorted list drives the outer loop, the first hit has the smallest
                // ID. Matching uses this class's equals, so for subtypes such as PlannedLot it can
                // pair items whose IDs differ.
                if (equals(sortedRealEstateAssetItemsOnFU.get(i), realEstateAssetItem)) {
                    return sortedRealEstateAssetItemsOnFU.get(i);
                }
            }
        }
        return null;
    }

    /**
     * The pledgers of one representative item, chosen by getCommonREAIWithSmallestTechnicalID,
     * stand for the whole certificate; null arguments give an empty set.
     */
    public Set<RealEstatePledger> getLocalPledgers(FunctionalUnit functionalUnit, PropertyCertificate propertyCertificate) {

        if (functionalUnit == null || propertyCertificate == null) {
            return new HashSet<>();
        }

        RealEstateAssetItem realEstateAssetItem = getCommonREAIWithSmallestTechnicalID(functionalUnit, propertyCertificate);
        if (realEstateAssetItem == null) {
            return new HashSet<>();
        }

        // The item's own pledger collection is returned as it is, possibly null or empty;
        // createAndLinkRealEstateAssetItem treats both as no local pledgers.
        return realEstateAssetItem.getRealEstatePledgers();
    }

    /**
     * Finds REAI equal to given parsed REAI on functionalUnitInColman.
     * @param functionalUnitInColman
     * @param realEstateAssetItem reai we are searching for iterating over functionalUnit assets
     * @return reai on functionalUnitInColman if exists otherwise null
     */
    public RealEstateAssetItem getREAIFromColman(final FunctionalUnit functionalUnitInColman, final RealEstateAssetItem realEstateAssetItem) {

        // The stored unit and its item set must be non-null. Items are cast unchecked, and the
        // unproxied instance of the first equal item is returned.
        for (CollateralAssetItem collateralAssetItem : functionalUnitInColman.getAssetItems()) {

            if (collateralAssetItem == null) {
                continue;
            }

            RealEstateAssetItem realEstateAssetItemInColman = unproxy((RealEstateAssetItem) collateralAssetItem);

            if (equals(realEstateAssetItem, realEstateAssetItemInColman)) {
                return realEstateAssetItemInColman;
            }
        }

        return null;
    }


    /**
     * Runs the same search as getREAIFromColman and returns the matched item's certificate. Null
     * means either no equal item or an item without a certificate, and callers cannot tell which.
     */
    public PropertyCertificate getPropertyCertificateOfREAI(final FunctionalUnit functionalUnitInColman, final RealEstateAssetItem realEstateAssetItem) {

        for (CollateralAssetItem collateralAssetItem : functionalUnitInColman.getAssetItems()) {

            if (collateralAssetItem == null) {
                continue;
            }

            RealEstateAssetItem realEstateAssetItemInColman = unproxy((RealEstateAssetItem) collateralAssetItem);

            if (equals(realEstateAssetItem, realEstateAssetItemInColman)) {

                return realEstateAssetItemInColman.getPropertyCertificate();
            }
        }

        return null;
    }

    /**
     * Returns set of common pledgers of given {@link FunctionalUnit}
     * @param functionalUnit
     * @return pledgers of the first REAI if all REAIs of given functionalUnit contain the same pledgers,
     * otherwise empty set
     */
    public Set<RealEstatePledger> getCommonPledgers(FunctionalUnit functionalUnit) {

        // A null unit or item set yields an empty set, never null.
        if (functionalUnit == null || functionalUnit.getAssetItems() == null) {
            return new HashSet<>();
        }

        Set<RealEstatePledger> result = null;
        for (CollateralAssetItem collateralAssetItem : functionalUnit.getAssetItems()) {

            // Unlike most methods here, items that are not real estate items are skipped instead
            // of cast.
            if (collateralAssetItem == null || !(collateralAssetItem instanceof RealEstateAssetItem)) {
                continue;
            }

            RealEstateAssetItem realEstateAssetItem = unproxy((RealEstateAssetItem) collateralAssetItem);
            // A single real estate item without pledgers means no common set exists, so an empty
            // set is returned at once.
            if (CollectionUtils.isEmpty(realEstateAssetItem.getRealEstatePledgers())) {
                return new HashSet<>();
            }

            if (result == null) {
                result = new HashSet<>();
                // The first item seeds the result with its own pledger objects. Later items only
                // decide whether the result survives, never what it contains.
                result.addAll(realEstateAssetItem.getRealEstatePledgers());
            } else {
                // check if all previously collected common pledgers appear in this REAI, otherwise return empty set
                for (RealEstatePledger commonRealEstatePledger : result) {
                    boolean contains = false;
                    for (RealEstatePledger realEstatePledger : realEstateAssetItem.getRealEstatePledgers()) {
                        if (RealEstatePledgerUtils.isSamePledger(commonRealEstatePledger, realEstatePledger)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        return new HashSet<>();
                    }
                }
            }
        }

        // A unit with no real estate items at all also gives an empty set.
        if (result == null) {
            return new HashSet<>();
        }

        return result;
    }

    /**
     * Returns true if a REAI on a parsed PC of category OLDER equals a REAI in FUinColman whose PC has
     * an earlier validity date than the parsed PC. Otherwise false.
     * @param functionalUnitInColman   colman CFU
     * @param tempFunctionalUnit       parsed CFU
     * @return true if such a REAI exists
     */
    public boolean isSameREAIOnOlderPCLinkedToOlderPC(FunctionalUnit functionalUnitInColman, FunctionalUnit tempFunctionalUnit) {

        // Only parsed certificates categorised as OLDER are checked, and the list must be
        // non-null. Nothing is modified; the condition is the one synchronizeREAIs reports as a
        // mismatch for OLDER certificates whose equal stored item sits on an earlier certificate.
        for (PropertyCertificate propertyCertificate : tempFunctionalUnit.getPropertyCertificates()) {
            if (!PropertyCertificateCategory.OLDER.getText().equals(propertyCertificate.getValuationCategory())) {
                continue;
            }

            for (RealEstateAssetItem realEstateAssetItem : propertyCertificate.getRealEstateAssetItems()) {

                if (realEstateAssetItem == null) {
                    continue;
                }

                for (CollateralAssetItem collateralAssetItem : functionalUnitInColman.getAssetItems()) {
                    if (collateralAssetItem == null) {
                        continue;
                    }

                    RealEstateAssetItem realEstateAssetItemInColman = unproxy((RealEstateAssetItem) collateralAssetItem);

                    // All parts must be present: equal items, a parsed validity date, a stored
                    // certificate and its date. The first stored certificate strictly earlier than
                    // the parsed one returns true.
                    if (
                        equals(realEstateAssetItem, realEstateAssetItemInColman) &&
                            propertyCertificate.getOwnershipCertValidityDate() != null &&
                            realEstateAssetItemInColman.getPropertyCertificate() != null &&
                            realEstateAssetItemInColman.getPropertyCertificate().getOwnershipCertValidityDate() != null &&
                            propertyCertificate.getOwnershipCertValidityDate().after(
                                realEstateAssetItemInColman.getPropertyCertificate().
                                    getOwnershipCertValidityDate()
                            )
                        ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the unproxied real estate items that have no certificate link. A null input yields
     * null, an empty input yields an empty set, and any item that is not a real estate item causes
     * ClassCastException.
     */
    public Set<CollateralAssetItem> getNonRootRealEstateAssetItems(Set<CollateralAssetItem> collateralAssetItems) {
        if (collateralAssetItems == null) {
            return null;
        }

        Set<CollateralAssetItem> result = new HashSet<>();
        for (CollateralAssetItem collateralAssetItem : collateralAssetItems) {
            if (collateralAssetItem == null) {
                continue;
            }

            RealEstateAssetItem realEstateAssetItem = unproxy((RealEstateAssetItem)collateralAssetItem);
            if (realEstateAssetItem.getPropertyCertificate() == null) {
                if (!result.contains(realEstateAssetItem)) {
                    result.add(realEstateAssetItem);
                }
            }
        }

        return result;
    }

    // check if both sets contain equal REAIs
    // TODO retype (set will make trouble same object 2 times)
    // TODO collateralAssetItem SHOULD SUPPORT IMPLEMENTATION OF EQUALS, SEE usages, SHOULD HAVE IMPLEMENTED EQUALS AND HASHCODE
    public boolean containsSameRealEstateAssetItems(Set<CollateralAssetItem> set1, Set<CollateralAssetItem> tempSet) {
        // The second set is copied so that consuming matches below never alters the caller's set.
        Set<CollateralAssetItem> set2 = new HashSet<>();
        set2.addAll(tempSet);

        for (CollateralAssetItem collateralAssetItem1 : set1) {
            boolean found = false;
            RealEstateAssetItem reai1 = unproxy((RealEstateAssetItem) collateralAssetItem1);
            // Each match removes the paired element, so one item of the second set can satisfy
            // only one item of the first. With A1 and A2 both equal to a single B, A1 takes B, A2
            // finds nothing, and the result is false.
            for (Iterator<CollateralAssetItem> collateralAssetItem2Iterator = set2.iterator(); collateralAssetItem2Iterator.hasNext();) {
                CollateralAssetItem collateralAssetItem2 = collateralAssetItem2Iterator.next();
                RealEstateAssetItem reai2 = unproxy((RealEstateAssetItem)collateralAssetItem2);
                if (equals(reai1, reai2)) {
                    found = true;
                    collateralAssetItem2Iterator.remove();
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        // some REAIs left in parsed
        if (CollectionUtils.isNotEmpty(set2)) {
            return false;
        }

        return true;
    }

    /**
     * Compares two {@link RealEstateAssetItem}s attributes
     * <br>depending on subtype of two REAIs attributes are compared
     * <br>for PlannedLot:
     * <br>realEstateAssetItem.plannedLotNumberMain, realEstateAssetItem.plannedLotNumberAdditional,
     * realEstateAssetItem.plannedLotNumberingType, realEstateAssetItem.plannedLotArea,
     * realEstateAssetItem.plannedLotCategory, realEstateAssetItem.geometricSchemeID,
     * realEstateAssetItem.geometricSchemeOriginDate
     * <br>for NonRegisteredREAI:
     * <br>realEstateAssetItem.realEstateDescription
     * <br>for NonExistentBuildingREAI:
     * <br>realEstateAssetItem.nonExistentBuildingUsage
     * <br>for NonExistentBuildingUnitREAI:
     * <br>realEstateAssetItem.buildingNumber, realEstateAssetItem.buildingUnitType,
     * realEstateAssetItem.buildingUnitArea, realEstateAssetItem.buildingUnitFloor,
     * realEstateAssetItem.buildingUnitSizeCategory, realEstateAssetItem.buildingUnitUsage,
     * realEstateAssetItem.coownershipShare
     * <br>for other REAIs:
     * <br>realEstateAssetItem.realEstateID
     *
     * @param reai1
     * @param reai2
     * @return true if reai1 and reai2 are equal, false otherwise
     */
    public boolean equals(RealEstateAssetItem reai1, RealEstateAssetItem reai2) {
        // This overload compares two items and is unrelated to Object.equals. Two nulls count as
        // equal; one null counts as unequal.
        if (reai1 == null) {
            if (reai2 == null) {
                return true;
            } else {
                return false;
            }
        } else if (reai2 == null) {
            return false;
        }

        // reai1, reai2 not null
        if (reai1 instanceof PlannedLot && reai2 instanceof PlannedLot) {
            PlannedLot entity1 = (PlannedLot) reai1;
            PlannedLot entity2 = (PlannedLot) reai2;

            if (
                !StringUtils.isEqual(entity1.getPlannedLotNumberMain(), entity2.getPlannedLotNumberMain()) ||
                !StringUtils.isEqual(entity1.getPlannedLotNumberAdditional(), entity2.getPlannedLotNumberAdditional()) ||
                !Objects.equals(entity1.getPlannedLotArea(), entity2.getPlannedLotArea()) ||
                !StringUtils.isEqual(entity1.getPlannedLotCategory(), entity2.getPlannedLotCategory()) ||
                !StringUtils.isEqual(entity1.getPlannedLotNumberingType(), entity2.getPlannedLotNumberingType()) ||
                !StringUtils.isEqual(entity1.getGeometricSchemeID(), entity2.getGeometricSchemeID()) ||
                !Objects.equals(entity1.getGeometricSchemeOriginDate(), entity2.getGeometricSchemeOriginDate())
                ) {
                // PlannedLots have different attributes
                return false;
            }
            return true;
        } else if (reai1 instanceof NonRegisteredREAI && reai2 instanceof NonRegisteredREAI) {
            NonRegisteredREAI entity1 = (NonRegisteredREAI) reai1;
            NonRegisteredREAI entity2 = (NonRegisteredREAI) reai2;

            if (!StringUtils.isEqual(entity1.getRealEstateDescription(), entity2.getRealEstateDescription())) {
                // NonRegisteredREAIs have different attributes
                return false;
            }
            return true;
        } else if (reai1 instanceof NonExistentBuildingREAI && reai2 instanceof NonExistentBuildingREAI) {
            NonExistentBuildingREAI entity1 = (NonExistentBuildingREAI) reai1;
            NonExistentBuildingREAI entity2 = (NonExistentBuildingREAI) reai2;

            if (!StringUtils.isEqual(entity1.getNonExistentBuildingUsage(), entity2.getNonExistentBuildingUsage())) {
                // NonExistentBuildingREAIs have different attributes
                return false;
            }
            return true;
        } else if (reai1 instanceof NonExistentBuildingUnitREAI && reai2 instanceof NonExistentBuildingUnitREAI) {
            NonExistentBuildingUnitREAI entity1 = (NonExistentBuildingUnitREAI) reai1;
            NonExistentBuildingUnitREAI entity2 = (NonExistentBuildingUnitREAI) reai2;

            if (
                !StringUtils.isEqual(entity1.getBuildingNumber(), entity2.getBuildingNumber()) ||
                !StringUtils.isEqual(entity1.getBuildingUnitType(), entity2.getBuildingUnitType()) ||
                !Objects.equals(entity1.getBuildingUnitArea(), entity2.getBuildingUnitArea()) ||
                !Objects.equals(entity1.getBuildingUnitFloor(), entity2.getBuildingUnitFloor()) ||
                !StringUtils.isEqual(entity1.getBuildingUnitSizeCategory(), entity2.getBuildingUnitSizeCategory()) ||
                !StringUtils.isEqual(entity1.getBuildingUnitUsage(), entity2.getBuildingUnitUsage()) ||
                !Objects.equals(entity1.getCoownershipShare(), entity2.getCoownershipShare())
                ) {
                // NonExistentBuildingUnitREAIs have different attributes
                return false;
            }
            return true;
        } else if (StringUtils.isEqual(reai1.getRealEstateID(), reai2.getRealEstateID())) {
            // RealEstateAssetItems have same id
            return true;
        }

        return false;
    }
}
