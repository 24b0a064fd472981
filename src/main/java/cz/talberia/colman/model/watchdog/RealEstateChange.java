package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A change of a real estate. */
@Entity
public class RealEstateChange extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
