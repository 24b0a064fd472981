/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.rule;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntity;

/**
 * A business rule stored as a row: an MVEL expression that the {@code RuleExecutor} evaluates with
 * the fact ({@code fact}), the firing context ({@code context}) and the rule function containers
 * (by their names) in scope.
 */
@Entity
@Table(name = "WDP_RULE")
@WebdpModule("wdp")
public class WebdpRule extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    /** What a fired rule may read besides its fact: the user and free custom variables. */
    public interface RuleFiringContext extends Serializable {

        Long getUserId();

        Map<String, Object> getCustomVariables();

        void setCustomVariables(Map<String, Object> customVariables);

        void addCustomVariable(String name, Object value);
    }

    @Lob
    @Column(name = "EXPRESSION")
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
