/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import java.io.Serializable;

import hu.appello.webdp.model.Identifiable;

/**
 * A business entity: an identifiable JPA entity with a state that WebDP state machines move.
 * Every entity base of the stand-in implements it.
 */
public interface BusinessEntityHolder<ID extends Serializable> extends Identifiable<ID>, Serializable {

    /** The state machine state (the reference name of the state), or null. */
    String getState();

    void setState(String state);

    /** The id of the entity's business entity descriptor, {@code <module>/<entity class>}. */
    String getBusinessEntityDescriptorId();

    void setBusinessEntityDescriptorId(String businessEntityDescriptorId);
}
