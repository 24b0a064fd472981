package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A real estate the watchdog only identified. */
@Entity
public abstract class WatchdogRealEstateIdent extends WatchdogAbstractRealEstate {

    private static final long serialVersionUID = 1L;

    /** Joins the identifying values of a real estate into its technical key; a missing value stays empty. */
    protected static String technicalKey(String kind, Object... parts) {
        StringBuilder key = new StringBuilder(kind);
        for (Object part : parts) {
            key.append('/').append(part == null ? "" : part);
        }
        return key.toString();
    }
}
