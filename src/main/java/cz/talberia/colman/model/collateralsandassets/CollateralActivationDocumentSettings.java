/*
 * Entity holding document settings: flags, a creation method, a primary document, a check period,
 * a segment, a collateral code and form, and single-string columns for the allowed process state,
 * record place and record state. Three of those strings sit next to sets with plural names, and
 * there are two more sets, all transient. The sets are never stored, start empty on every load,
 * and nothing in this class fills them from the columns. With no @Table, JPA derives the table
 * name from the entity name.
 */
package cz.talberia.colman.model.collateralsandassets;

import hu.appello.webdp.model.common.BaseEntity;
import java.util.*;
import javax.persistence.*;

@Entity
public class CollateralActivationDocumentSettings extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Transient with no column of its own, so any content is lost once the instance is loaded
     * again.
     */
    @Transient
    private Set<String> allowedDocumentTypes = new HashSet<>();

    /**
     * Holds one string; the plural set below is a separate field, and this class does not keep the
     * two in step.
     */
    @Column(name = "ALLOWED_PROCESS_STATE")
    private String allowedProcessState;

    @Transient
    private Set<String> allowedProcessStates = new HashSet<>();

    @Column(name = "ALLOWED_RECORD_PLACE_FOR_WF")
    private String allowedRecordPlaceForWF;

    @Transient
    private Set<String> allowedRecordPlacesForWF = new HashSet<>();

    @Column(name = "ALLOWED_RECORD_STATE_FOR_WF")
    private String allowedRecordStateForWF;

    @Transient
    private Set<String> allowedRecordStatesForWF = new HashSet<>();

    /**
     * Kept only in memory, with no stored counterpart in this class.
     */
    @Transient
    private Set<String> allowedSegments = new HashSet<>();

    /**
     * Plain text columns; the mapping checks neither their values nor whether a pair of code and
     * form is unique.
     */
    @Column(name = "COLLATERAL_CODE")
    private String collateralCode;

    @Column(name = "COLLATERAL_FORM")
    private String collateralForm;

    @Column(name = "DOCUMENT_CREATION_METHOD")
    private String documentCreationMethod;

    /**
     * An Integer, so null is possible and is distinct from zero; the mapping does not fix the
     * unit.
     */
    @Column(name = "DOCUMENT_LOCATION_CHECK_PERIOD_FOR_WF")
    private Integer documentLocationCheckPeriodForWF;

    /**
     * Nullable flags, so a caller that unboxes getIsDocumentForWF or getIsDuidRequired straight
     * into a boolean throws on null.
     */
    @Column(name = "IS_DOCUMENT_FOR_WF")
    private Boolean isDocumentForWF;

    @Column(name = "IS_DUID_REQUIRED")
    private Boolean isDuidRequired;

    @Column(name = "PRIMARY_DOCUMENT")
    private String primaryDocument;

    @Column(name = "USED_BY_SEGMENT")
    private String usedBySegment;

    /**
     * Returns the live set, so adding to it changes these settings in place, as each set getter
     * here does.
     */
    public Set<String> getAllowedDocumentTypes() {
        return allowedDocumentTypes;
    }

    /**
     * Replaces the set reference, as each set setter here does; passing null makes the matching
     * getter return null afterwards.
     */
    public void setAllowedDocumentTypes(Set<String> allowedDocumentTypes) {
        this.allowedDocumentTypes = allowedDocumentTypes;
    }

    public String getAllowedProcessState() {
        return allowedProcessState;
    }

    public void setAllowedProcessState(String allowedProcessState) {
        this.allowedProcessState = allowedProcessState;
    }

    public Set<String> getAllowedProcessStates() {
        return allowedProcessStates;
    }

    public void setAllowedProcessStates(Set<String> allowedProcessStates) {
        this.allowedProcessStates = allowedProcessStates;
    }

    public String getAllowedRecordPlaceForWF() {
        return allowedRecordPlaceForWF;
    }

    public void setAllowedRecordPlaceForWF(String allowedRecordPlaceForWF) {
        this.allowedRecordPlaceForWF = allowedRecordPlaceForWF;
    }

    public Set<String> getAllowedRecordPlacesForWF() {
        return allowedRecordPlacesForWF;
    }

    public void setAllowedRecordPlacesForWF(Set<String> allowedRecordPlacesForWF) {
        this.allowedRecordPlacesForWF = allowedRecordPlacesForWF;
    }

    public String getAllowedRecordStateForWF() {
        return allowedRecordStateForWF;
    }

    public void setAllowedRecordStateForWF(String allowedRecordStateForWF) {
        this.allowedRecordStateForWF = allowedRecordStateForWF;
    }

    public Set<String> getAllowedRecordStatesForWF() {
        return allowedRecordStatesForWF;
    }

    public void setAllowedRecordStatesForWF(Set<String> allowedRecordStatesForWF) {
        this.allowedRecordStatesForWF = allowedRecordStatesForWF;
    }

    public Set<String> getAllowedSegments() {
        return allowedSegments;
    }

    public void setAllowedSegments(Set<String> allowedSegments) {
        this.allowedSegments = allowedSegments;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }

    public String getDocumentCreationMethod() {
        return documentCreationMethod;
    }

    public void setDocumentCreationMethod(String documentCreationMethod) {
        this.documentCreationMethod = documentCreationMethod;
    }

    public Integer getDocumentLocationCheckPeriodForWF() {
        return documentLocationCheckPeriodForWF;
    }

    public void setDocumentLocationCheckPeriodForWF(Integer documentLocationCheckPeriodForWF) {
        this.documentLocationCheckPeriodForWF = documentLocationCheckPeriodForWF;
    }

    public Boolean getIsDocumentForWF() {
        return isDocumentForWF;
    }

    public void setIsDocumentForWF(Boolean isDocumentForWF) {
        this.isDocumentForWF = isDocumentForWF;
    }

    public Boolean getIsDuidRequired() {
        return isDuidRequired;
    }

    public void setIsDuidRequired(Boolean isDuidRequired) {
        this.isDuidRequired = isDuidRequired;
    }

    public String getPrimaryDocument() {
        return primaryDocument;
    }

    public void setPrimaryDocument(String primaryDocument) {
        this.primaryDocument = primaryDocument;
    }

    public String getUsedBySegment() {
        return usedBySegment;
    }

    public void setUsedBySegment(String usedBySegment) {
        this.usedBySegment = usedBySegment;
    }
}
