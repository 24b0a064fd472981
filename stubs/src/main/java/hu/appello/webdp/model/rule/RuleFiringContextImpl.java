/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.rule;

import java.util.HashMap;
import java.util.Map;

/** The usual {@link WebdpRule.RuleFiringContext}: the user and a map of custom variables. */
public class RuleFiringContextImpl implements WebdpRule.RuleFiringContext {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Map<String, Object> customVariables = new HashMap<>();

    public RuleFiringContextImpl() {
    }

    public RuleFiringContextImpl(Long userId) {
        this.userId = userId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, Object> getCustomVariables() {
        return customVariables;
    }

    @Override
    public void setCustomVariables(Map<String, Object> customVariables) {
        this.customVariables = customVariables;
    }

    @Override
    public void addCustomVariable(String name, Object value) {
        if (customVariables == null) {
            customVariables = new HashMap<>();
        }
        customVariables.put(name, value);
    }
}
