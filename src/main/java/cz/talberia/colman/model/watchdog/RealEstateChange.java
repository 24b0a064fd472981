package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class RealEstateChange extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
