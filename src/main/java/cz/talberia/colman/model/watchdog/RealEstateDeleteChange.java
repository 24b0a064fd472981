package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** The deletion of a real estate. */
@Entity
public class RealEstateDeleteChange extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
