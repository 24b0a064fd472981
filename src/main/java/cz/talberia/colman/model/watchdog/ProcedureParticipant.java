package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A participant of a cadastre procedure. */
@Entity
public class ProcedureParticipant extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
