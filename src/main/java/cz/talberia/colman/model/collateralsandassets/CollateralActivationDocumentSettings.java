package cz.talberia.colman.model.collateralsandassets;

import java.util.*;
import javax.persistence.*;

@Entity
public class CollateralActivationDocumentSettings extends hu.appello.webdp.model.common.BaseEntity {

    private static final long serialVersionUID = 1L;

    @ElementCollection
    private Set<String> allowedDocumentTypes = new HashSet<>();

    private String allowedProcessState;

    @ElementCollection
    private Set<String> allowedProcessStates = new HashSet<>();

    private String allowedRecordPlaceForWF;

    @Transient
    private Set<Object> allowedRecordPlacesForWF = new HashSet<>();

    private String allowedRecordStateForWF;

    @Transient
    private Set<Object> allowedRecordStatesForWF = new HashSet<>();

    @Transient
    private Set<Object> allowedSegments = new HashSet<>();

    private String documentCreationMethod;

    private Integer documentLocationCheckPeriodForWF;

    private Boolean isDocumentForWF;

    private Boolean isDuidRequired;

    private String primaryDocument;

    private String usedBySegment;

    public Set<String> getAllowedDocumentTypes() {
        return allowedDocumentTypes;
    }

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

    public Set<Object> getAllowedRecordPlacesForWF() {
        return allowedRecordPlacesForWF;
    }

    public void setAllowedRecordPlacesForWF(Set<Object> allowedRecordPlacesForWF) {
        this.allowedRecordPlacesForWF = allowedRecordPlacesForWF;
    }

    public String getAllowedRecordStateForWF() {
        return allowedRecordStateForWF;
    }

    public void setAllowedRecordStateForWF(String allowedRecordStateForWF) {
        this.allowedRecordStateForWF = allowedRecordStateForWF;
    }

    public Set<Object> getAllowedRecordStatesForWF() {
        return allowedRecordStatesForWF;
    }

    public void setAllowedRecordStatesForWF(Set<Object> allowedRecordStatesForWF) {
        this.allowedRecordStatesForWF = allowedRecordStatesForWF;
    }

    public Set<Object> getAllowedSegments() {
        return allowedSegments;
    }

    public void setAllowedSegments(Set<Object> allowedSegments) {
        this.allowedSegments = allowedSegments;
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
