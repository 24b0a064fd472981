/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import javax.persistence.MappedSuperclass;

/**
 * Base of the entities whose fields WebDP screens edit dynamically (the business entity descriptors
 * name their fields). Same columns as {@link BaseEntity}; reflection walks fields up to this class.
 */
@MappedSuperclass
public abstract class DynamicBaseEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
