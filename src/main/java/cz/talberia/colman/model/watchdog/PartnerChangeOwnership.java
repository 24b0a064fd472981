package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class PartnerChangeOwnership extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
