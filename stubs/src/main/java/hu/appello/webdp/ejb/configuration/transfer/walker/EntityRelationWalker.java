/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.configuration.transfer.walker;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import hu.appello.webdp.api.repository.Repository;
import hu.appello.webdp.ejb.configuration.transfer.CallType;

/** Walks the configuration entities of one module, for configuration export and import. */
public abstract class EntityRelationWalker<T> {

    /** An entity changed while the walker read it. */
    public static class EntityModifiedException extends Exception {

        private static final long serialVersionUID = 1L;

        public EntityModifiedException(String message) {
            super(message);
        }
    }

    private final Repository repository;
    private final CallType callType;

    protected EntityRelationWalker() {
        this(null, CallType.EXPORT);
    }

    protected EntityRelationWalker(Repository repository) {
        this(repository, CallType.EXPORT);
    }

    protected EntityRelationWalker(Repository repository, CallType callType) {
        this.repository = repository;
        this.callType = callType;
    }

    protected Repository getRepository() {
        return repository;
    }

    protected CallType getCallType() {
        return callType;
    }

    /** The entity types modified since {@code olderThan}. */
    public abstract Set<Class<?>> searchForModifiedEntity(Date olderThan, Long batchSize) throws EntityModifiedException;

    /** The entities related to {@code entity}; for null, the module's root configuration entities. */
    public abstract Collection<T> getRelatedEntities(T entity);

    public abstract String getModule();
}
