package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A seal put on a real estate. */
@Entity
public class RealEstateSealChange extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
