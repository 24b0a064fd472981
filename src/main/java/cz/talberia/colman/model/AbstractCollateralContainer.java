package cz.talberia.colman.model;

import javax.persistence.*;

/** Base of the printout containers attached to a collateral. */
@MappedSuperclass
public abstract class AbstractCollateralContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;
}
