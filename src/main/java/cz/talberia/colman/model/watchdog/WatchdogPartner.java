/*
 * Serves as the common base of every reported party: person, organization and spouses' community
 * property. All subclasses share one table told apart by DTYPE. It holds the party's address,
 * procedure and change, its client category, ratings and exposure, the debtor and provider flags,
 * the match quality and the links to matched partners. Most values can be set, but address,
 * procedure, internal id, shared flag and matches have getters only.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A party the watchdog reported. */
@Entity
@Table(name = "CMS_WATCHDOG_PARTNER")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public abstract class WatchdogPartner extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy, like the other single references here, so each is loaded only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADDRESS_ID")
    private WatchdogAddress address;

    @Column(name = "CADASTRE_LEGAL_REL_TYPE")
    private String cadastreLegalRelType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_PROCEDURE_ID")
    private CadastreProcedure cadastreProcedure;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CHANGE_ID")
    private CadastreChange change;

    @Column(name = "CHANGE_TYPE")
    private String changeType;

    @Column(name = "CLIENT_CATEGORY")
    private String clientCategory;

    /**
     * Ratings sit in their own collection table keyed by this partner. As a set they hold no
     * duplicates, and the initial empty set means a new instance never returns null.
     */
    @ElementCollection
    @CollectionTable(name = "CMS_WATCHDOG_PARTNER_CLIENT_RATINGS")
    private Set<String> clientRatings = new HashSet<>();

    /**
     * Kept as BigDecimal, so amounts keep their exact decimal scale.
     */
    @Column(name = "EXPOSURE_OF_PROVIDER")
    private BigDecimal exposureOfProvider;

    /**
     * Stored in its own collection table in the same way as the ratings.
     */
    @ElementCollection
    @CollectionTable(name = "CMS_WATCHDOG_PARTNER_FORBIDDEN_ALERTS")
    private Set<String> forbiddenAlerts = new HashSet<>();

    /**
     * These flags are strings rather than booleans, so comparisons must use the exact stored text.
     */
    @Column(name = "IS_CS_COLL_PROVIDER")
    private String isCSCollProvider;

    @Column(name = "IS_CS_DEBTOR")
    private String isCSDebtor;

    @Column(name = "MATCH_QUALITY")
    private String matchQuality;

    /**
     * This is the inverse side: the foreign key belongs to WatchdogPartnerMatch.watchdogPartner.
     * Adding a match to this set alone does not store the link; the match's own partner must be
     * set.
     */
    @OneToMany(mappedBy = "watchdogPartner")
    private Set<WatchdogPartnerMatch> matches = new HashSet<>();

    @Column(name = "NOTIFICATION_SELECTOR_RULE_OUTPUT")
    private String notificationSelectorRuleOutput;

    @Column(name = "PARTNER_DESCRIPTION")
    private String partnerDescription;

    @Column(name = "PARTY_INTERNAL_ID")
    private String partyInternalId;

    /**
     * A wrapper Boolean, so null is possible and must be handled before unboxing.
     */
    @Column(name = "SHARED_PARTNER_FLAG")
    private Boolean sharedPartnerFlag;

    public WatchdogAddress getAddress() {
        return address;
    }

    public String getCadastreLegalRelType() {
        return cadastreLegalRelType;
    }

    public void setCadastreLegalRelType(String cadastreLegalRelType) {
        this.cadastreLegalRelType = cadastreLegalRelType;
    }

    public CadastreProcedure getCadastreProcedure() {
        return cadastreProcedure;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getClientCategory() {
        return clientCategory;
    }

    public void setClientCategory(String clientCategory) {
        this.clientCategory = clientCategory;
    }

    public Set<String> getClientRatings() {
        return clientRatings;
    }

    /**
     * Stores the caller's set itself rather than copying it, so later changes to that set show
     * through here.
     */
    public void setClientRatings(Set<String> clientRatings) {
        this.clientRatings = clientRatings;
    }

    public BigDecimal getExposureOfProvider() {
        return exposureOfProvider;
    }

    public void setExposureOfProvider(BigDecimal exposureOfProvider) {
        this.exposureOfProvider = exposureOfProvider;
    }

    public Set<String> getForbiddenAlerts() {
        return forbiddenAlerts;
    }

    /**
     * Replaces the whole set reference in the same way as setClientRatings.
     */
    public void setForbiddenAlerts(Set<String> forbiddenAlerts) {
        this.forbiddenAlerts = forbiddenAlerts;
    }

    public String getIsCSCollProvider() {
        return isCSCollProvider;
    }

    public void setIsCSCollProvider(String isCSCollProvider) {
        this.isCSCollProvider = isCSCollProvider;
    }

    public String getIsCSDebtor() {
        return isCSDebtor;
    }

    public void setIsCSDebtor(String isCSDebtor) {
        this.isCSDebtor = isCSDebtor;
    }

    public String getMatchQuality() {
        return matchQuality;
    }

    public void setMatchQuality(String matchQuality) {
        this.matchQuality = matchQuality;
    }

    public Set<WatchdogPartnerMatch> getMatches() {
        return matches;
    }

    public String getNotificationSelectorRuleOutput() {
        return notificationSelectorRuleOutput;
    }

    public void setNotificationSelectorRuleOutput(String notificationSelectorRuleOutput) {
        this.notificationSelectorRuleOutput = notificationSelectorRuleOutput;
    }

    public String getPartnerDescription() {
        return partnerDescription;
    }

    public void setPartnerDescription(String partnerDescription) {
        this.partnerDescription = partnerDescription;
    }

    public String getPartyInternalId() {
        return partyInternalId;
    }

    public Boolean getSharedPartnerFlag() {
        return sharedPartnerFlag;
    }
}
