/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.businessmethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.message.InformationMessage;
import hu.appello.webdp.model.statemachine.EntityInfo;

/**
 * Context of one business method call: the user, the transition it runs in, parameters, the
 * warnings the user already accepted and the information messages collected on the way.
 */
public class MethodExecutionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private TransitionExecutionContext transitionExecutionContext;
    private EntityInfo entityInfo;
    private Map<String, String> methodExecutionParameters = new HashMap<>();
    private final List<InformationMessage> informationMessages = new ArrayList<>();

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
        return acceptedWarnings.contains(key + "|" + functionId + "|" + warningUniv) || isWarningAccepted(warningUniv)
                || (transitionExecutionContext != null && transitionExecutionContext.isWarningAccepted(key, functionId, warningUniv));
    }

    public Set<String> getAcceptedWarnings() {
        return acceptedWarnings;
    }

    public MethodExecutionContext() {
    }

    public MethodExecutionContext(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUser(Long userId) {
        this.userId = userId;
    }

    /** The context of the transition the method runs in; one for the same user when none was set. */
    public TransitionExecutionContext getTransitionExecutionContext() {
        if (transitionExecutionContext == null) {
            transitionExecutionContext = new TransitionExecutionContext(userId);
        }
        return transitionExecutionContext;
    }

    public void setTransitionExecutionContext(TransitionExecutionContext transitionExecutionContext) {
        this.transitionExecutionContext = transitionExecutionContext;
    }

    public EntityInfo getEntityInfo() {
        if (entityInfo == null) {
            entityInfo = new EntityInfo();
        }
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    public Map<String, String> getMethodExecutionParameters() {
        return methodExecutionParameters;
    }

    public void setMethodExecutionParameters(Map<String, String> methodExecutionParameters) {
        this.methodExecutionParameters = methodExecutionParameters;
    }

    public List<InformationMessage> getInformationMessages() {
        return informationMessages;
    }

    public boolean isWarningAccepted(String key, long functionId, String warningUniv) {
        return isWarningAccepted(key, Long.valueOf(functionId), warningUniv);
    }
}
