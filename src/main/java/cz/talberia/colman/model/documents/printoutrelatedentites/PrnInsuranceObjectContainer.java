/*
 * Holds insurance-object printout values as one row of CMS_PRN_INSURANCE_OBJECT_CONTAINER. It has
 * descriptive texts and two counts, all read-only through this class.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_INSURANCE_OBJECT_CONTAINER")
public class PrnInsuranceObjectContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "INSURANCE_OBJECT_DESCRIPTION")
    private String insuranceObjectDescription;

    @Column(name = "LOTS_DESCRIPTION")
    private String lotsDescription;

    /**
     * Both counts are BigDecimal, so fractional or negative values are stored as they are; this
     * class does no check.
     */
    @Column(name = "PRN_NUMBER_OF_LOTS")
    private BigDecimal prnNumberOfLots;

    @Column(name = "PRN_NUMBER_OF_OBJECTS")
    private BigDecimal prnNumberOfObjects;

    /**
     * Free text, returned as stored or as null.
     */
    @Column(name = "PRN_PROJECT_DESCRIPTION")
    private String prnProjectDescription;

    public String getInsuranceObjectDescription() {
        return insuranceObjectDescription;
    }

    public String getLotsDescription() {
        return lotsDescription;
    }

    public BigDecimal getPrnNumberOfLots() {
        return prnNumberOfLots;
    }

    public BigDecimal getPrnNumberOfObjects() {
        return prnNumberOfObjects;
    }

    public String getPrnProjectDescription() {
        return prnProjectDescription;
    }
}
