package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class RealEstateDeleteChange extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
