package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRINTING_TEMPLATE_DEFINITION")
public class PrintingTemplateDefinition extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "BANK_REPRESENTATIVES")
    private Integer bankRepresentatives;

    @Column(name = "EMPTY_REAL_ESTATE_LIST_ALLOWED")
    private Boolean emptyRealEstateListAllowed;

    @Column(name = "HIDE_NON_REGISTERED_RE_SIGNATURES")
    private Boolean hideNonRegisteredRESignatures;

    @Column(name = "PRINTING_TEMPLATE_DEFINITION_ID")
    private String printingTemplateDefinitionId;

    @Column(name = "RELEVANT_PARTNER_ROLES_FOR_SUBJECT_TO_CR")
    private String relevantPartnerRolesForSubjectToCR;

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

    public void setBankRepresentatives(Integer bankRepresentatives) {
        this.bankRepresentatives = bankRepresentatives;
    }

    public Boolean getEmptyRealEstateListAllowed() {
        return emptyRealEstateListAllowed;
    }

    public void setEmptyRealEstateListAllowed(Boolean emptyRealEstateListAllowed) {
        this.emptyRealEstateListAllowed = emptyRealEstateListAllowed;
    }

    public Boolean getHideNonRegisteredRESignatures() {
        return hideNonRegisteredRESignatures;
    }

    public void setHideNonRegisteredRESignatures(Boolean hideNonRegisteredRESignatures) {
        this.hideNonRegisteredRESignatures = hideNonRegisteredRESignatures;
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

    public void setRelevantPartnerRolesForSubjectToCR(String relevantPartnerRolesForSubjectToCR) {
        this.relevantPartnerRolesForSubjectToCR = relevantPartnerRolesForSubjectToCR;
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

    public void setSplitByCadastreTerritory(Boolean splitByCadastreTerritory) {
        this.splitByCadastreTerritory = splitByCadastreTerritory;
    }

    public Boolean getUseNegativePledgeSignatures() {
        return useNegativePledgeSignatures;
    }

    public void setUseNegativePledgeSignatures(Boolean useNegativePledgeSignatures) {
        this.useNegativePledgeSignatures = useNegativePledgeSignatures;
    }

    public Boolean getUseSecurityPledgeDetails() {
        return useSecurityPledgeDetails;
    }

    public void setUseSecurityPledgeDetails(Boolean useSecurityPledgeDetails) {
        this.useSecurityPledgeDetails = useSecurityPledgeDetails;
    }

    public Boolean getUseShareholdersMeetingDetails() {
        return useShareholdersMeetingDetails;
    }

    public void setUseShareholdersMeetingDetails(Boolean useShareholdersMeetingDetails) {
        this.useShareholdersMeetingDetails = useShareholdersMeetingDetails;
    }
}
