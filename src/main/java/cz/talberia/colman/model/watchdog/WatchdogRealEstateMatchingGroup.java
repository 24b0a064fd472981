/*
 * Groups the real estates that one cadastre change concerns. It holds the change's data, the two
 * related partners with their debtor, provider and match-quality values, and what automatic
 * handling decided and produced. Real estates and matched functional units point back to the group
 * through their own realEstateGroup fields. A notification subject is linked through a separate
 * foreign key. equalsByData compares two groups on the change data alone.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Real estates a change concerns, with the functional units matched to them and the outcome of the automatic actions. */
@Entity
@Table(name = "CMS_WATCHDOG_REAL_ESTATE_MATCHING_GROUP")
public class WatchdogRealEstateMatchingGroup extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The automatic action and its execution result are not part of equalsByData, so groups that
     * differ only in outcome still count as equal.
     */
    @Column(name = "AUTOMATIC_ACTION")
    private String automaticAction;

    @Column(name = "BUSINESS_SCENARIO")
    private String businessScenario;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_EVENT_ID")
    private CadastreEvent cadastreEvent;

    @Column(name = "CADASTRE_LEGAL_REL_TYPE")
    private String cadastreLegalRelType;

    /**
     * Kept as a single string, so any list of candidates has to be encoded within it.
     */
    @Column(name = "CANDIDATES_FOR_PERFECT_MATCH")
    private String candidatesForPerfectMatch;

    @Column(name = "CHANGE_TYPE")
    private String changeType;

    @Column(name = "EXECUTION_RESULT")
    private String executionResult;

    @Column(name = "JPV_ADDITIONAL_DESCRIPTION")
    private String jpvAdditionalDescription;

    @Column(name = "JPV_DESCRIPTION")
    private String jpvDescription;

    /**
     * This is the inverse side, mapped by realEstateGroup on FunctionalUnitMatch. A match joins
     * the group only once its own field is set.
     */
    @OneToMany(mappedBy = "realEstateGroup")
    private Set<FunctionalUnitMatch> matchedFunctionalUnits = new HashSet<>();

    /**
     * Minimum and maximum exposure are set independently; nothing here checks that the minimum
     * does not exceed the maximum.
     */
    @Column(name = "MAX_EXPOSURE")
    private BigDecimal maxExposure;

    /**
     * A nullable Boolean with a setter but no getter, and it is left out of equalsByData.
     */
    @Column(name = "MERGED")
    private Boolean merged;

    @Column(name = "MIN_EXPOSURE")
    private BigDecimal minExposure;

    /**
     * This is its own foreign key. WatchdogTaskNotificationSubject.realEstateGroup is a separate
     * one, so both sides must be set to keep them consistent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NOTIFICATION_ID")
    private WatchdogTaskNotificationSubject notification;

    /**
     * These six per-partner strings have getters and setters but are not compared in equalsByData.
     */
    @Column(name = "PARTNER_FOR_IS_CS_COLL_PROVIDER")
    private String partnerForIsCSCollProvider;

    @Column(name = "PARTNER_FOR_IS_CS_DEBTOR")
    private String partnerForIsCSDebtor;

    @Column(name = "PARTNER_FOR_MATCH_QUALITY")
    private String partnerForMatchQuality;

    @Column(name = "PARTNER_TO_IS_CS_COLL_PROVIDER")
    private String partnerToIsCSCollProvider;

    @Column(name = "PARTNER_TO_IS_CS_DEBTOR")
    private String partnerToIsCSDebtor;

    @Column(name = "PARTNER_TO_MATCH_QUALITY")
    private String partnerToMatchQuality;

    /**
     * The four used flags are primitive, so a new group starts with false. equalsByData compares
     * them with ==.
     */
    @Column(name = "PARTY_WITH_RELATIONSHIP_FOR_USED")
    private boolean partyWithRelationshipForUsed;

    @Column(name = "PARTY_WITH_RELATIONSHIP_TO_USED")
    private boolean partyWithRelationshipToUsed;

    @Column(name = "REAL_ESTATE_RELATED_FOR_USED")
    private boolean realEstateRelatedForUsed;

    @Column(name = "REAL_ESTATE_RELATED_TO_USED")
    private boolean realEstateRelatedToUsed;

    /**
     * This is the inverse side, mapped by realEstateGroup on WatchdogAbstractRealEstate. Adding
     * here alone stores nothing.
     */
    @OneToMany(mappedBy = "realEstateGroup")
    private Set<WatchdogAbstractRealEstate> realEstates = new HashSet<>();

    @Column(name = "SEGMENT")
    private String segment;

    // Eager: the U6 removal of third-party pledges tests its class (instanceof WatchdogOrganization).
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "WATCHDOG_PARTNER_FOR_ID")
    private WatchdogPartner watchdogPartnerFor;

    /**
     * Lazy, unlike watchdogPartnerFor, so it loads only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WATCHDOG_PARTNER_TO_ID")
    private WatchdogPartner watchdogPartnerTo;

    @Column(name = "WITHDRAWAL_POSSIBLE")
    private String withdrawalPossible;

    /**
     * Equal by the data a change gives its group: change type, legal relation type, the related
     * partners and which related parties and real estates the change uses.
     */
    public boolean equalsByData(WatchdogRealEstateMatchingGroup other) {
        // Objects.equals treats two nulls as equal: two groups with null change types and null
        // partners and the same four flags compare equal. Outcome, exposures, segment, real
        // estates and event are ignored. Being a separate method and not an override of equals, it
        // is never used by sets or maps.
        return other != null
                && java.util.Objects.equals(getChangeType(), other.getChangeType())
                && java.util.Objects.equals(getCadastreLegalRelType(), other.getCadastreLegalRelType())
                && java.util.Objects.equals(getWatchdogPartnerFor(), other.getWatchdogPartnerFor())
                && java.util.Objects.equals(getWatchdogPartnerTo(), other.getWatchdogPartnerTo())
                && getRealEstateRelatedToUsed() == other.getRealEstateRelatedToUsed()
                && getRealEstateRelatedForUsed() == other.getRealEstateRelatedForUsed()
                && getPartyWithRelationshipToUsed() == other.getPartyWithRelationshipToUsed()
                && getPartyWithRelationshipForUsed() == other.getPartyWithRelationshipForUsed();
    }

    public String getAutomaticAction() {
        return automaticAction;
    }

    public void setAutomaticAction(String automaticAction) {
        this.automaticAction = automaticAction;
    }

    public String getBusinessScenario() {
        return businessScenario;
    }

    public void setBusinessScenario(String businessScenario) {
        this.businessScenario = businessScenario;
    }

    public CadastreEvent getCadastreEvent() {
        return cadastreEvent;
    }

    public void setCadastreEvent(CadastreEvent cadastreEvent) {
        this.cadastreEvent = cadastreEvent;
    }

    public String getCadastreLegalRelType() {
        return cadastreLegalRelType;
    }

    public void setCadastreLegalRelType(String cadastreLegalRelType) {
        this.cadastreLegalRelType = cadastreLegalRelType;
    }

    public String getCandidatesForPerfectMatch() {
        return candidatesForPerfectMatch;
    }

    public void setCandidatesForPerfectMatch(String candidatesForPerfectMatch) {
        this.candidatesForPerfectMatch = candidatesForPerfectMatch;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getExecutionResult() {
        return executionResult;
    }

    public void setExecutionResult(String executionResult) {
        this.executionResult = executionResult;
    }

    public String getJpvAdditionalDescription() {
        return jpvAdditionalDescription;
    }

    public void setJpvAdditionalDescription(String jpvAdditionalDescription) {
        this.jpvAdditionalDescription = jpvAdditionalDescription;
    }

    public String getJpvDescription() {
        return jpvDescription;
    }

    public void setJpvDescription(String jpvDescription) {
        this.jpvDescription = jpvDescription;
    }

    public Set<FunctionalUnitMatch> getMatchedFunctionalUnits() {
        return matchedFunctionalUnits;
    }

    public BigDecimal getMaxExposure() {
        return maxExposure;
    }

    public void setMaxExposure(BigDecimal maxExposure) {
        this.maxExposure = maxExposure;
    }

    /**
     * The merged flag is write-only through this class.
     */
    public void setMerged(Boolean merged) {
        this.merged = merged;
    }

    public BigDecimal getMinExposure() {
        return minExposure;
    }

    public void setMinExposure(BigDecimal minExposure) {
        this.minExposure = minExposure;
    }

    public WatchdogTaskNotificationSubject getNotification() {
        return notification;
    }

    public void setNotification(WatchdogTaskNotificationSubject notification) {
        this.notification = notification;
    }

    public String getPartnerForIsCSCollProvider() {
        return partnerForIsCSCollProvider;
    }

    public void setPartnerForIsCSCollProvider(String partnerForIsCSCollProvider) {
        this.partnerForIsCSCollProvider = partnerForIsCSCollProvider;
    }

    public String getPartnerForIsCSDebtor() {
        return partnerForIsCSDebtor;
    }

    public void setPartnerForIsCSDebtor(String partnerForIsCSDebtor) {
        this.partnerForIsCSDebtor = partnerForIsCSDebtor;
    }

    public String getPartnerForMatchQuality() {
        return partnerForMatchQuality;
    }

    public void setPartnerForMatchQuality(String partnerForMatchQuality) {
        this.partnerForMatchQuality = partnerForMatchQuality;
    }

    public String getPartnerToIsCSCollProvider() {
        return partnerToIsCSCollProvider;
    }

    public void setPartnerToIsCSCollProvider(String partnerToIsCSCollProvider) {
        this.partnerToIsCSCollProvider = partnerToIsCSCollProvider;
    }

    public String getPartnerToIsCSDebtor() {
        return partnerToIsCSDebtor;
    }

    public void setPartnerToIsCSDebtor(String partnerToIsCSDebtor) {
        this.partnerToIsCSDebtor = partnerToIsCSDebtor;
    }

    public String getPartnerToMatchQuality() {
        return partnerToMatchQuality;
    }

    public void setPartnerToMatchQuality(String partnerToMatchQuality) {
        this.partnerToMatchQuality = partnerToMatchQuality;
    }

    public boolean getPartyWithRelationshipForUsed() {
        return partyWithRelationshipForUsed;
    }

    public void setPartyWithRelationshipForUsed(boolean partyWithRelationshipForUsed) {
        this.partyWithRelationshipForUsed = partyWithRelationshipForUsed;
    }

    public boolean getPartyWithRelationshipToUsed() {
        return partyWithRelationshipToUsed;
    }

    public void setPartyWithRelationshipToUsed(boolean partyWithRelationshipToUsed) {
        this.partyWithRelationshipToUsed = partyWithRelationshipToUsed;
    }

    public boolean getRealEstateRelatedForUsed() {
        return realEstateRelatedForUsed;
    }

    public void setRealEstateRelatedForUsed(boolean realEstateRelatedForUsed) {
        this.realEstateRelatedForUsed = realEstateRelatedForUsed;
    }

    public boolean getRealEstateRelatedToUsed() {
        return realEstateRelatedToUsed;
    }

    public void setRealEstateRelatedToUsed(boolean realEstateRelatedToUsed) {
        this.realEstateRelatedToUsed = realEstateRelatedToUsed;
    }

    public Set<WatchdogAbstractRealEstate> getRealEstates() {
        return realEstates;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    /**
     * The partner's class is checked elsewhere with instanceof, which is why its mapping is eager.
     */
    public WatchdogPartner getWatchdogPartnerFor() {
        return watchdogPartnerFor;
    }

    public void setWatchdogPartnerFor(WatchdogPartner watchdogPartnerFor) {
        this.watchdogPartnerFor = watchdogPartnerFor;
    }

    public WatchdogPartner getWatchdogPartnerTo() {
        return watchdogPartnerTo;
    }

    public void setWatchdogPartnerTo(WatchdogPartner watchdogPartnerTo) {
        this.watchdogPartnerTo = watchdogPartnerTo;
    }

    public String getWithdrawalPossible() {
        return withdrawalPossible;
    }

    public void setWithdrawalPossible(String withdrawalPossible) {
        this.withdrawalPossible = withdrawalPossible;
    }
}
