package cz.talberia.colman.model;

import java.math.BigDecimal;
import java.util.Date;

/** A pledge on an asset: its rank among the asset's pledges follows from its dates. */
public interface Pledge {

    boolean isActive();

    Date getEffectivenessDate();

    Date getForcedEffectivenessDate();

    Date getSealDate();

    BigDecimal getRank();

    void setRank(BigDecimal rank);

    void setEligibilityRank(BigDecimal eligibilityRank);

    Boolean getSyndicatedLoan();

    /** The forced effectiveness date when set, else the effectiveness date. */
    default Date getNormalOrForcedEffectivenessDate() {
        return getForcedEffectivenessDate() != null ? getForcedEffectivenessDate() : getEffectivenessDate();
    }
}
