/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.statemachine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.common.BusinessEntityHolder;

/**
 * Context of one state machine transition: the user, the entity (descriptor, id, its state before
 * the save), the transition, global parameters, the association changes sent with it and the
 * warnings accepted for it.
 */
public class TransitionExecutionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String businessEntityDescriptorId;
    private String transitionId;
    private String entityId;
    private BusinessEntityHolder<?> entityBeforeSave;
    private boolean newTransactionEnabled;
    private Map<String, Object> globalParameters = new HashMap<>();
    private List<AssociationModificationInfo> associationModificationInfo = new ArrayList<>();

    /** Warnings the user accepted: {@code univ} alone, or {@code key|functionId|univ}. */
    private final Set<String> acceptedWarnings = new HashSet<>();

    public void addAcceptedWarning(String warningUniv) {
        acceptedWarnings.add(warningUniv);
    }

    /** Accepts {@code warningUniv} raised by function {@code functionId} of transition (or method) {@code key}. */
    public void addAcceptedWarning(String key, Long functionId, String warningUniv) {
        acceptedWarnings.add(key + "|" + functionId + "|" + warningUniv);
    }

    public boolean isWarningAccepted(String warningUniv) {
        return acceptedWarnings.contains(warningUniv);
    }

    public boolean isWarningAccepted(String key, Long functionId, String warningUniv) {
        return acceptedWarnings.contains(key + "|" + functionId + "|" + warningUniv) || isWarningAccepted(warningUniv);
    }

    public Set<String> getAcceptedWarnings() {
        return acceptedWarnings;
    }

    public TransitionExecutionContext() {
    }

    public TransitionExecutionContext(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUser(Long userId) {
        this.userId = userId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The entity as it was stored before this transition saved it. */
    public BusinessEntityHolder<?> getEntityBeforeSave() {
        return entityBeforeSave;
    }

    public void setEntityBeforeSave(BusinessEntityHolder<?> entityBeforeSave) {
        this.entityBeforeSave = entityBeforeSave;
    }

    public boolean isNewTransactionEnabled() {
        return newTransactionEnabled;
    }

    public void setNewTransactionEnabled(boolean newTransactionEnabled) {
        this.newTransactionEnabled = newTransactionEnabled;
    }

    public Map<String, Object> getGlobalParameters() {
        return globalParameters;
    }

    public void setGlobalParameters(Map<String, Object> globalParameters) {
        this.globalParameters = globalParameters;
    }

    public List<AssociationModificationInfo> getAssociationModificationInfo() {
        return associationModificationInfo;
    }

    public void setAssociationModificationInfo(List<AssociationModificationInfo> associationModificationInfo) {
        this.associationModificationInfo = associationModificationInfo;
    }
}
