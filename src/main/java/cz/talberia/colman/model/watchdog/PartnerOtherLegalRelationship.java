package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A change of another legal relationship of a partner. */
@Entity
public class PartnerOtherLegalRelationship extends CadastreChange {

    private static final long serialVersionUID = 1L;
}
