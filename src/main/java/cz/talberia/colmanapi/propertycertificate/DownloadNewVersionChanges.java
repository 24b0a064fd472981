/*
 * Accumulates the outcome of comparing an old and a new property certificate. The constructor
 * fixes both certificates, classifying code then calls the recorder methods, each of which appends
 * to its own list, and addWarning collects warning univ ids. Recorders taking an asset item and a
 * real estate wrap them in a Change and append without checking for repeats. Recorders taking one
 * entity append it only if the list does not already contain it. Every getter returns the live
 * collection, and PropertyCertificateManager's getDownloadNewVersionChanges returns such an object
 * while executeDownloadNewVersionChanges takes one.
 */
package cz.talberia.colmanapi.propertycertificate;

import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.notifications.TaskNotificationDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What downloading a new version of a property certificate changes, sorted into cases: each asset
 * item of the old certificate by where its real estate is found now and how the owners and
 * pledgers changed, and each real estate new on the certificate by where it was before. Also the
 * warnings to show before the changes are carried out. Names follow the cases ("REAI" an asset
 * item, "RE" a real estate, "third PC" another certificate of the same functional unit).
 */
public class DownloadNewVersionChanges implements Serializable {

    /**
     * Fixed version for Java serialization; with default serialization every non-transient field,
     * including the entity lists and certificates, must be serializable too.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Univ ids of warnings; being plain strings they fit addWarning, which stores them in the
     * warnings set.
     */
    public static final String UNIV_warningNoREAI = "cscollateral/warningNoREAI";
    public static final String UNIV_warningNoPledger = "cscollateral/warningNoPledger";
    public static final String UNIV_warningUnidentifiedPledger = "cscollateral/warningUnidentifiedPledger";

    /** An asset item and the real estate it now stands for. */
    public static class Change implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Public and final, so read directly rather than through getters; the newRE_ recorders
         * store an asset item of a third certificate here, not one of the old certificate.
         */
        public final RealEstateAssetItem oldREAI;
        /**
         * The real estate the item is matched to; the constructor checks neither field for null.
         */
        public final RealEstate newRE;

        public Change(RealEstateAssetItem oldREAI, RealEstate newRE) {
            this.oldREAI = oldREAI;
            this.newRE = newRE;
        }
    }

    /**
     * Both certificates are kept exactly as passed to the constructor, have no setters and are not
     * checked for null.
     */
    private final PropertyCertificate oldPC;
    private final PropertyCertificate newPC;
    /**
     * A LinkedHashSet, so a warning added twice is held once and iteration follows first
     * insertion.
     */
    private final Set<String> warnings = new LinkedHashSet<String>();
    /**
     * No method of this class adds to this list; callers fill it through the live list that
     * getTaskNotificationDetails returns.
     */
    private final List<TaskNotificationDetail> taskNotificationDetails = new ArrayList<TaskNotificationDetail>();
    /**
     * The Change lists from here down take duplicates: recording the same pair twice yields two
     * entries with the same content.
     */
    private final List<Change> oldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners = new ArrayList<Change>();
    private final List<Change> oldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners = new ArrayList<Change>();
    private final List<Change> oldREAI_OnNewPC_NoOwnersChanged = new ArrayList<Change>();
    private final List<Change> oldREAI_OnThirdPC_NoOtherREAI_SamePledgers = new ArrayList<Change>();
    private final List<Change> newRE_OnThirdPC_NoFewOwners = new ArrayList<Change>();
    private final List<Change> newRE_OnThirdPC_FewOwners_SamePledgers = new ArrayList<Change>();
    private final List<Change> newRE_OnThirdPC_FewOwners_NoSamePledgers = new ArrayList<Change>();
    /**
     * The single-entity lists from here down reject duplicates by equals, so each item or real
     * estate appears at most once per list; the contains check scans the list, so recording n
     * entities costs on the order of n squared comparisons.
     */
    private final List<RealEstateAssetItem> oldREAI_OnNewPC_OwnersChanged_NoSamePladgers = new ArrayList<RealEstateAssetItem>();
    private final List<RealEstateAssetItem> oldREAI_IrregularCase = new ArrayList<RealEstateAssetItem>();
    private final List<RealEstateAssetItem> oldREAI_OnThirdPC_OthetREAI = new ArrayList<RealEstateAssetItem>();
    private final List<RealEstateAssetItem> oldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers = new ArrayList<RealEstateAssetItem>();
    private final List<RealEstateAssetItem> oldREAI_NotPartOfAnyPC = new ArrayList<RealEstateAssetItem>();
    private final List<RealEstate> newRE_IrregularCase = new ArrayList<RealEstate>();
    private final List<RealEstate> newRE_NotPartOfAnyFU = new ArrayList<RealEstate>();

    /**
     * All case lists, the warnings and the notification details start empty; only the recorder
     * methods, and callers through the getters, fill them.
     */
    public DownloadNewVersionChanges(PropertyCertificate oldPC, PropertyCertificate newPC) {
        this.oldPC = oldPC;
        this.newPC = newPC;
    }

    public PropertyCertificate getOldPC() {
        return oldPC;
    }

    public PropertyCertificate getNewPC() {
        return newPC;
    }

    /**
     * Example: adding NoPledger, then NoREAI, then NoPledger again leaves NoPledger, NoREAI in
     * that order.
     */
    public void addWarning(String univ) {
        warnings.add(univ);
    }

    /** Univ ids of the warnings, each once, in the order first added. */
    public Set<String> getWarnings() {
        // Returns the set itself, not a copy, so removing a warning through it changes this
        // object.
        return warnings;
    }

    /** Details to attach to the task notification about the new version. */
    public List<TaskNotificationDetail> getTaskNotificationDetails() {
        return taskNotificationDetails;
    }

    /**
     * Wraps the pair in a new Change and appends it; calling twice with the same pair appends two
     * entries, unlike the single-entity recorders further down.
     */
    public void oldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners(RealEstateAssetItem oldREAI, RealEstate newRE) {
        oldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners.add(new Change(oldREAI, newRE));
    }

    /**
     * The returned list is the field itself; each Change getter below behaves the same way.
     */
    public List<Change> getOldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners() {
        return oldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners;
    }

    public void oldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners(RealEstateAssetItem oldREAI, RealEstate newRE) {
        oldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners.add(new Change(oldREAI, newRE));
    }

    public List<Change> getOldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners() {
        return oldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners;
    }

    public void oldREAI_OnNewPC_NoOwnersChanged(RealEstateAssetItem oldREAI, RealEstate newRE) {
        oldREAI_OnNewPC_NoOwnersChanged.add(new Change(oldREAI, newRE));
    }

    public List<Change> getOldREAI_OnNewPC_NoOwnersChanged() {
        return oldREAI_OnNewPC_NoOwnersChanged;
    }

    public void oldREAI_OnThirdPC_NoOtherREAI_SamePledgers(RealEstateAssetItem oldREAI, RealEstate newRE) {
        oldREAI_OnThirdPC_NoOtherREAI_SamePledgers.add(new Change(oldREAI, newRE));
    }

    public List<Change> getOldREAI_OnThirdPC_NoOtherREAI_SamePledgers() {
        return oldREAI_OnThirdPC_NoOtherREAI_SamePledgers;
    }

    /**
     * Here the first argument is an asset item found on a third certificate; it is stored in the
     * Change field named oldREAI.
     */
    public void newRE_OnThirdPC_NoFewOwners(RealEstateAssetItem thirdREAI, RealEstate newRE) {
        newRE_OnThirdPC_NoFewOwners.add(new Change(thirdREAI, newRE));
    }

    public List<Change> getNewRE_OnThirdPC_NoFewOwners() {
        return newRE_OnThirdPC_NoFewOwners;
    }

    public void newRE_OnThirdPC_FewOwners_SamePledgers(RealEstateAssetItem thirdREAI, RealEstate newRE) {
        newRE_OnThirdPC_FewOwners_SamePledgers.add(new Change(thirdREAI, newRE));
    }

    public List<Change> getNewRE_OnThirdPC_FewOwners_SamePledgers() {
        return newRE_OnThirdPC_FewOwners_SamePledgers;
    }

    public void newRE_OnThirdPC_FewOwners_NoSamePledgers(RealEstateAssetItem thirdREAI, RealEstate newRE) {
        newRE_OnThirdPC_FewOwners_NoSamePledgers.add(new Change(thirdREAI, newRE));
    }

    public List<Change> getNewRE_OnThirdPC_FewOwners_NoSamePledgers() {
        return newRE_OnThirdPC_FewOwners_NoSamePledgers;
    }

    public void oldREAI_OnNewPC_OwnersChanged_NoSamePladgers(RealEstateAssetItem oldREAI) {
        // Skips the add when an equal item is already listed, so classifying one item repeatedly
        // records it once; equality is RealEstateAssetItem's equals.
        if (!oldREAI_OnNewPC_OwnersChanged_NoSamePladgers.contains(oldREAI)) {
            oldREAI_OnNewPC_OwnersChanged_NoSamePladgers.add(oldREAI);
        }
    }

    public List<RealEstateAssetItem> getOldREAI_OnNewPC_OwnersChanged_NoSamePladgers() {
        return oldREAI_OnNewPC_OwnersChanged_NoSamePladgers;
    }

    public void oldREAI_IrregularCase(RealEstateAssetItem oldREAI) {
        if (!oldREAI_IrregularCase.contains(oldREAI)) {
            oldREAI_IrregularCase.add(oldREAI);
        }
    }

    public List<RealEstateAssetItem> getOldREAI_IrregularCase() {
        return oldREAI_IrregularCase;
    }

    public void oldREAI_OnThirdPC_OthetREAI(RealEstateAssetItem oldREAI) {
        if (!oldREAI_OnThirdPC_OthetREAI.contains(oldREAI)) {
            oldREAI_OnThirdPC_OthetREAI.add(oldREAI);
        }
    }

    public List<RealEstateAssetItem> getOldREAI_OnThirdPC_OthetREAI() {
        return oldREAI_OnThirdPC_OthetREAI;
    }

    /** The real estate is on a third certificate, whose pledgers differ; only the item is kept. */
    public void oldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers(RealEstateAssetItem oldREAI, RealEstate thirdRE) {
        if (!oldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers.contains(oldREAI)) {
            oldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers.add(oldREAI);
        }
    }

    public List<RealEstateAssetItem> getOldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers() {
        return oldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers;
    }

    public void oldREAI_NotPartOfAnyPC(RealEstateAssetItem oldREAI) {
        if (!oldREAI_NotPartOfAnyPC.contains(oldREAI)) {
            oldREAI_NotPartOfAnyPC.add(oldREAI);
        }
    }

    public List<RealEstateAssetItem> getOldREAI_NotPartOfAnyPC() {
        return oldREAI_NotPartOfAnyPC;
    }

    public void newRE_IrregularCase(RealEstate newRE) {
        // Same duplicate rule for real estates, decided by RealEstate's equals.
        if (!newRE_IrregularCase.contains(newRE)) {
            newRE_IrregularCase.add(newRE);
        }
    }

    public List<RealEstate> getNewRE_IrregularCase() {
        return newRE_IrregularCase;
    }

    public void newRE_NotPartOfAnyFU(RealEstate newRE) {
        if (!newRE_NotPartOfAnyFU.contains(newRE)) {
            newRE_NotPartOfAnyFU.add(newRE);
        }
    }

    public List<RealEstate> getNewRE_NotPartOfAnyFU() {
        return newRE_NotPartOfAnyFU;
    }
}
