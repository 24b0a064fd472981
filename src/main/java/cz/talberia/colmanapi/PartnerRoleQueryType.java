package cz.talberia.colmanapi;

import cz.talberia.colman.model.partner.PartnerRole;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which partner-role kinds a partner query returns: every kind the default operation allows,
 * except the listed ones, which get the opposite answer.
 */
public class PartnerRoleQueryType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What happens to a role kind that is not listed. */
    public enum PartnerRoleQueryDefaultOperation {
        ALLOW,
        DENY
    }

    private final PartnerRoleQueryDefaultOperation defaultOperation;
    private final Set<Class<? extends PartnerRole>> exceptions;
    private boolean includeBorrowers;

    @SafeVarargs
    public PartnerRoleQueryType(PartnerRoleQueryDefaultOperation defaultOperation, Class<? extends PartnerRole>... exceptions) {
        this.defaultOperation = defaultOperation;
        this.exceptions = new HashSet<Class<? extends PartnerRole>>(Arrays.asList(exceptions));
    }

    /** True when roles of the given kind are returned. */
    public boolean isIncluded(Class<? extends PartnerRole> roleClass) {
        boolean listed = exceptions.contains(roleClass);
        return defaultOperation == PartnerRoleQueryDefaultOperation.ALLOW ? !listed : listed;
    }

    /** True when borrower roles are returned along with main-debtor roles. */
    public boolean isIncludeBorrowers() {
        return includeBorrowers;
    }

    public void setIncludeBorrowers(boolean includeBorrowers) {
        this.includeBorrowers = includeBorrowers;
    }
}
