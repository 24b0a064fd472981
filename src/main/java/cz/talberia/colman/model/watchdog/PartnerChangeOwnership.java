package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A change of the ownership of a partner. */
@Entity
public class PartnerChangeOwnership extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
