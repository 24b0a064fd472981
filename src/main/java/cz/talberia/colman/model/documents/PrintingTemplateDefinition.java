/*
 * Maps one row of CMS_PRINTING_TEMPLATE_DEFINITION to the settings of one printing template: a
 * count, several yes/no switches and a few text values. Of these, only the definition id and the
 * segment have setters here; every other value comes from the stored row. Each switch is a Boolean
 * wrapper, so a NULL column reads back as null rather than false, and a caller that unboxes it to
 * boolean gets a NullPointerException.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** Settings of a printing template. */
@Entity
@Table(name = "CMS_PRINTING_TEMPLATE_DEFINITION")
public class PrintingTemplateDefinition extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Nullable Integer, so a NULL column reads back as null and not as zero.
     */
    @Column(name = "BANK_REPRESENTATIVES")
    private Integer bankRepresentatives;

    @Column(name = "EMPTY_REAL_ESTATE_LIST_ALLOWED")
    private Boolean emptyRealEstateListAllowed;

    @Column(name = "HIDE_NON_REGISTERED_RE_SIGNATURES")
    private Boolean hideNonRegisteredRESignatures;

    /**
     * PrintingAttributeDescriptor holds this value as plain text in its own column, not as a
     * mapped relation. JPA therefore does not keep the two in step when this setter changes it.
     */
    @Column(name = "PRINTING_TEMPLATE_DEFINITION_ID")
    private String printingTemplateDefinitionId;

    /**
     * A single text column, read as stored; this class does not parse it.
     */
    @Column(name = "RELEVANT_PARTNER_ROLES_FOR_SUBJECT_TO_CR")
    private String relevantPartnerRolesForSubjectToCR;

    /**
     * Free text with a setter, so callers may change it on a managed instance, and the change is
     * written on the next flush.
     */
    @Column(name = "SEGMENT")
    private String segment;

    @Column(name = "SPLIT_BY_CADASTRE_TERRITORY")
    private Boolean splitByCadastreTerritory;

    @Column(name = "USE_NEGATIVE_PLEDGE_SIGNATURES")
    private Boolean useNegativePledgeSignatures;

    @Column(name = "USE_SECURITY_PLEDGE_DETAILS")
    private Boolean useSecurityPledgeDetails;

    @Column(name = "USE_SHAREHOLDERS_MEETING_DETAILS")
    private Boolean useShareholdersMeetingDetails;

    public Integer getBankRepresentatives() {
        return bankRepresentatives;
    }

    public Boolean getEmptyRealEstateListAllowed() {
        return emptyRealEstateListAllowed;
    }

    public Boolean getHideNonRegisteredRESignatures() {
        return hideNonRegisteredRESignatures;
    }

    public String getPrintingTemplateDefinitionId() {
        return printingTemplateDefinitionId;
    }

    public void setPrintingTemplateDefinitionId(String printingTemplateDefinitionId) {
        this.printingTemplateDefinitionId = printingTemplateDefinitionId;
    }

    public String getRelevantPartnerRolesForSubjectToCR() {
        return relevantPartnerRolesForSubjectToCR;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public Boolean getSplitByCadastreTerritory() {
        return splitByCadastreTerritory;
    }

    public Boolean getUseNegativePledgeSignatures() {
        return useNegativePledgeSignatures;
    }

    public Boolean getUseSecurityPledgeDetails() {
        return useSecurityPledgeDetails;
    }

    public Boolean getUseShareholdersMeetingDetails() {
        return useShareholdersMeetingDetails;
    }
}
