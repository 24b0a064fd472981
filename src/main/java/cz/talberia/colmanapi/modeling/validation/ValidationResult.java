package cz.talberia.colmanapi.modeling.validation;

import cz.talberia.colman.model.collateralsandassets.Collateral;

import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Result of validating a modeling or its elements: the errors and warnings found, and the
 * collaterals that passed or failed.
 */
public class ValidationResult implements Serializable, Iterable<ValidationEntry> {

    private static final long serialVersionUID = 1L;

    /** Message of an error about a mandatory field left empty. */
    public static final String MANDATORY_FIELD_UNIV = "cscollateral/mandatoryField";

    private Collection<ValidationEntry> errors = new ArrayList<ValidationEntry>();
    private final List<ValidationEntry> warnings = new ArrayList<ValidationEntry>();
    private final Set<Collateral> validCollaterals = new LinkedHashSet<Collateral>();
    private final Set<Collateral> failedCollaterals = new LinkedHashSet<Collateral>();

    private static String idOf(BusinessEntityDescriptor descriptor) {
        return descriptor == null ? null : descriptor.getId();
    }

    public void addError(BusinessEntityDescriptor descriptor, Long entityId, String visibleEntityId, String fieldName, String messageUniv, Object... messageParameters) {
        errors.add(new ValidationEntry(idOf(descriptor), entityId, visibleEntityId, fieldName, messageUniv, messageParameters));
    }

    /** A mandatory field of the entity is empty; {@code fieldName} is its display-name univ id. */
    public void addError(BusinessEntityDescriptor descriptor, Long entityId, String visibleEntityId, String fieldName) {
        addError(descriptor, entityId, visibleEntityId, fieldName, MANDATORY_FIELD_UNIV);
    }

    /** As {@link #addError(BusinessEntityDescriptor, Long, String, String)}, with the entity's display name. */
    public void addError(BusinessEntityDescriptor descriptor, String entityDisplayName, Long entityId, String visibleEntityId, String fieldName) {
        ValidationEntry entry = new ValidationEntry(idOf(descriptor), entityId, visibleEntityId, fieldName, MANDATORY_FIELD_UNIV);
        entry.setEntityDisplayName(entityDisplayName);
        errors.add(entry);
    }

    public void addWarning(BusinessEntityDescriptor descriptor, Long entityId, String visibleEntityId, String fieldName, String messageUniv, Object... messageParameters) {
        warnings.add(new ValidationEntry(idOf(descriptor), entityId, visibleEntityId, fieldName, messageUniv, messageParameters));
    }

    /** Walks the errors. */
    @Override
    public Iterator<ValidationEntry> iterator() {
        return errors.iterator();
    }

    public Collection<ValidationEntry> getErrors() {
        return errors;
    }

    public void setErrors(Collection<ValidationEntry> errors) {
        this.errors = errors == null ? new ArrayList<ValidationEntry>() : errors;
    }

    public List<ValidationEntry> getWarnings() {
        return warnings;
    }

    public void addValidCollateral(Collateral collateral) {
        validCollaterals.add(collateral);
    }

    public void addFailedCollateral(Collateral collateral) {
        failedCollaterals.add(collateral);
    }

    public Set<Collateral> getValidCollaterals() {
        return validCollaterals;
    }

    public Set<Collateral> getFailedCollaterals() {
        return failedCollaterals;
    }

    /** Adds everything the other result holds to this one; returns this one. */
    public ValidationResult concat(ValidationResult other) {
        if (other != null) {
            errors.addAll(other.getErrors());
            warnings.addAll(other.getWarnings());
            validCollaterals.addAll(other.getValidCollaterals());
            failedCollaterals.addAll(other.getFailedCollaterals());
        }
        return this;
    }

    /** No errors. */
    public boolean isValid() {
        return isValid(true);
    }

    /** No errors, and unless {@code warningsAllowed} no warnings either. */
    public boolean isValid(boolean warningsAllowed) {
        return errors.isEmpty() && (warningsAllowed || warnings.isEmpty());
    }
}
