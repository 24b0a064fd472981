package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A lot the watchdog identified. */
@Entity
public class WatchdogLotIdent extends WatchdogRealEstateIdent implements WatchdogTechnicalKeyGenerator {

    private static final long serialVersionUID = 1L;

    /** The lot's key: cadastre territory, numbering and evidence type and the lot number. */
    @Override
    public String getTechnicalKey() {
        return technicalKey("LOT", getCadastreTerritory(), getCadastreLotNumberingType(), getCadastreLotEvidenceType(),
                getCadastreLotNumberMain(), getCadastreLotNumberAdditional());
    }
}
