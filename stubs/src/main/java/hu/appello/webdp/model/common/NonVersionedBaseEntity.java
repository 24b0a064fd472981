/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import javax.persistence.MappedSuperclass;

/** Entity base with a generated {@code Long} identifier and no version column. */
@MappedSuperclass
public abstract class NonVersionedBaseEntity extends AbstractBaseEntity {

    private static final long serialVersionUID = 1L;
}
