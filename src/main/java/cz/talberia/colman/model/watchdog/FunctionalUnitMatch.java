/*
 * Records one match between a functional unit and cadastre watchdog data: the procedure, the
 * matching group, the watchdog real estates, the match quality, a notification rule output and
 * flags used by later processing. Outcomes of the automatic pledge and seal-date actions are kept
 * one per collateral in the processingResults list, stored in CMS_FUNCTIONAL_UNIT_MATCH_RESULT.
 * clientRatings and the single processingResult are transient: they exist only on the in-memory
 * instance and are gone once the entity is loaded again.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.AbstractCollateral;
import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.*;

/** A functional unit matched to a watchdog matching group. */
@Entity
@Table(name = "CMS_FUNCTIONAL_UNIT_MATCH")
public class FunctionalUnitMatch extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Results are stored by constant name (EnumType.STRING). Reordering the constants is harmless,
     * but renaming one leaves stored rows that can no longer be read.
     */
    public enum Result { DONE, FAILED, DISABLED, NOT_EXECUTABLE }

    /** The outcome of the automatic actions run for one match; stored with the match. */
    @Embeddable
    public static class ProcessingResult implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        // The abstract collateral is a collateral or an other agreement, each an entity of its own.
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "COLLATERAL_ID")
        private Collateral collateral;

        /**
         * setAbstractCollateral fills at most one of COLLATERAL_ID and OTHER_AGREEMENT_ID and
         * clears the other.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "OTHER_AGREEMENT_ID")
        private OtherAgreement otherAgreement;

        /**
         * Each result stays null until its action sets it, so null means that no outcome was
         * recorded.
         */
        @Enumerated(EnumType.STRING)
        @Column(name = "PLEDGE_ACTIVATION_RESULT")
        private Result pledgeActivationResult;

        @Enumerated(EnumType.STRING)
        @Column(name = "PLEDGE_TERMINATION_RESULT")
        private Result pledgeTerminationResult;

        @Enumerated(EnumType.STRING)
        @Column(name = "PLEDGE_UPDATE_RESULT")
        private Result pledgeUpdateResult;

        @Enumerated(EnumType.STRING)
        @Column(name = "SEAL_DATE_REGISTRATION_RESULT")
        private Result sealDateRegistrationResult;

        /**
         * Prefers collateral. With collateral c set it returns c; with only an other agreement a
         * set it returns a; with both unset it returns null.
         */
        public AbstractCollateral getAbstractCollateral() {
            return collateral != null ? collateral : otherAgreement;
        }

        /**
         * The instanceof tests choose the column. A Collateral sets collateral and clears
         * otherAgreement, and the reverse holds for an OtherAgreement. Null, or any other
         * AbstractCollateral subtype, clears both. It returns this for chaining, as in new
         * ProcessingResult().setAbstractCollateral(c).setPledgeUpdateResult(Result.DONE).
         */
        public ProcessingResult setAbstractCollateral(AbstractCollateral abstractCollateral) {
            this.collateral = abstractCollateral instanceof Collateral ? (Collateral) abstractCollateral : null;
            this.otherAgreement = abstractCollateral instanceof OtherAgreement ? (OtherAgreement) abstractCollateral : null;
            return this;
        }

        public Result getPledgeActivationResult() {
            return pledgeActivationResult;
        }

        /**
         * Like each setter of ProcessingResult, this returns the same instance so that calls can
         * be chained.
         */
        public ProcessingResult setPledgeActivationResult(Result pledgeActivationResult) {
            this.pledgeActivationResult = pledgeActivationResult;
            return this;
        }

        public Result getPledgeTerminationResult() {
            return pledgeTerminationResult;
        }

        public ProcessingResult setPledgeTerminationResult(Result pledgeTerminationResult) {
            this.pledgeTerminationResult = pledgeTerminationResult;
            return this;
        }

        public Result getPledgeUpdateResult() {
            return pledgeUpdateResult;
        }

        public ProcessingResult setPledgeUpdateResult(Result pledgeUpdateResult) {
            this.pledgeUpdateResult = pledgeUpdateResult;
            return this;
        }

        public Result getSealDateRegistrationResult() {
            return sealDateRegistrationResult;
        }

        public ProcessingResult setSealDateRegistrationResult(Result sealDateRegistrationResult) {
            this.sealDateRegistrationResult = sealDateRegistrationResult;
            return this;
        }
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_PROCEDURE_ID")
    private CadastreProcedure cadastreProcedure;

    /**
     * Transient: the ratings are not saved and start empty on every loaded instance.
     */
    @Transient
    private Set<String> clientRatings = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FUNCTIONAL_UNIT_ID")
    private FunctionalUnit functionalUnit;

    @Column(name = "MATCH_QUALITY")
    private String matchQuality;

    /**
     * A primitive boolean, so a new instance reads false until the setter is called.
     */
    @Column(name = "MATCH_QUALITY_ALLOWED_FOR_PROCESS_U6_PLEDGE_CREATION_FOR_CESCA")
    private boolean matchQualityAllowedForProcessU6PledgeCreationForCesca;

    @Column(name = "NOTIFICATION_SELECTOR_RULE_OUTPUT")
    private String notificationSelectorRuleOutput;

    /**
     * The Boolean wrapper allows null as a third state, apart from true and false.
     */
    @Column(name = "PART_OF_PERFECT_MATCH")
    private Boolean partOfPerfectMatch;

    /**
     * Transient, so this one result is not saved. A result is kept only when it is added to
     * processingResults.
     */
    @Transient
    private ProcessingResult processingResult;

    // The U6/U7 processing records its results here; they are kept with the match.
    @ElementCollection
    @CollectionTable(name = "CMS_FUNCTIONAL_UNIT_MATCH_RESULT", joinColumns = @JoinColumn(name = "FUNCTIONAL_UNIT_MATCH_ID"))
    private List<ProcessingResult> processingResults = new ArrayList<>();

    /**
     * This uses the same group type as WatchdogAbstractRealEstate.realEstateGroup. The two are
     * separate columns, and nothing here keeps them equal.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_GROUP_ID")
    private WatchdogRealEstateMatchingGroup realEstateGroup;

    /**
     * This is the owning side of the many-to-many: WatchdogAbstractRealEstate.fuMatches is mapped
     * by this field, so only changes to this set write the join table.
     */
    @ManyToMany
    @JoinTable(name = "CMS_FUNCTIONAL_UNIT_MATCH_REAL_ESTATES")
    private Set<WatchdogAbstractRealEstate> realEstates = new HashSet<>();

    public CadastreProcedure getCadastreProcedure() {
        return cadastreProcedure;
    }

    public void setCadastreProcedure(CadastreProcedure cadastreProcedure) {
        this.cadastreProcedure = cadastreProcedure;
    }

    public Set<String> getClientRatings() {
        return clientRatings;
    }

    public void setClientRatings(Set<String> clientRatings) {
        this.clientRatings = clientRatings;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public String getMatchQuality() {
        return matchQuality;
    }

    public void setMatchQuality(String matchQuality) {
        this.matchQuality = matchQuality;
    }

    public boolean isMatchQualityAllowedForProcessU6PledgeCreationForCesca() {
        return matchQualityAllowedForProcessU6PledgeCreationForCesca;
    }

    public void setMatchQualityAllowedForProcessU6PledgeCreationForCesca(boolean matchQualityAllowedForProcessU6PledgeCreationForCesca) {
        this.matchQualityAllowedForProcessU6PledgeCreationForCesca = matchQualityAllowedForProcessU6PledgeCreationForCesca;
    }

    public String getNotificationSelectorRuleOutput() {
        return notificationSelectorRuleOutput;
    }

    public void setNotificationSelectorRuleOutput(String notificationSelectorRuleOutput) {
        this.notificationSelectorRuleOutput = notificationSelectorRuleOutput;
    }

    public Boolean getPartOfPerfectMatch() {
        return partOfPerfectMatch;
    }

    public void setPartOfPerfectMatch(Boolean partOfPerfectMatch) {
        this.partOfPerfectMatch = partOfPerfectMatch;
    }

    public ProcessingResult getProcessingResult() {
        return processingResult;
    }

    public void setProcessingResult(ProcessingResult processingResult) {
        this.processingResult = processingResult;
    }

    /**
     * Returns the live list, so adding to it adds a stored result when the entity is saved.
     */
    public List<ProcessingResult> getProcessingResults() {
        return processingResults;
    }

    /**
     * Replaces the whole list; on the next save the stored result rows follow the new list.
     */
    public void setProcessingResults(List<ProcessingResult> processingResults) {
        this.processingResults = processingResults;
    }

    public WatchdogRealEstateMatchingGroup getRealEstateGroup() {
        return realEstateGroup;
    }

    public void setRealEstateGroup(WatchdogRealEstateMatchingGroup realEstateGroup) {
        this.realEstateGroup = realEstateGroup;
    }

    public Set<WatchdogAbstractRealEstate> getRealEstates() {
        return realEstates;
    }
}
