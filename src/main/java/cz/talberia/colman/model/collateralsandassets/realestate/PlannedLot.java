/*
 * Records a real estate asset item for a planned lot rather than a registered one. It is
 * identified by the geometric scheme it comes from and by a main and an additional lot number
 * under a numbering type, and it carries a planned area and category. Its fields map straight to
 * columns on top of RealEstateAssetItem with no logic, and Envers audits the entity without
 * auditing referenced targets.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class PlannedLot extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Identifier of the geometric scheme held as text; nothing here links it to another entity.
     */
    @Column(name = "GEOMETRIC_SCHEME_ID")
    private String geometricSchemeID;

    /**
     * TIMESTAMP keeps the time of day as well as the date. The getter returns the stored mutable
     * Date itself, so changing the returned object changes this entity.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "GEOMETRIC_SCHEME_ORIGIN_DATE")
    private Date geometricSchemeOriginDate;

    /**
     * Exact BigDecimal area; null when not known.
     */
    @Column(name = "PLANNED_LOT_AREA")
    private BigDecimal plannedLotArea;

    @Column(name = "PLANNED_LOT_CATEGORY")
    private String plannedLotCategory;

    /**
     * The lot number is split into a main part and an additional part, each held separately as
     * text so that either one may be absent.
     */
    @Column(name = "PLANNED_LOT_NUMBER_ADDITIONAL")
    private String plannedLotNumberAdditional;

    @Column(name = "PLANNED_LOT_NUMBER_MAIN")
    private String plannedLotNumberMain;

    /**
     * The numbering type is stored as free text, with no check against the two number fields.
     */
    @Column(name = "PLANNED_LOT_NUMBERING_TYPE")
    private String plannedLotNumberingType;

    public String getGeometricSchemeID() {
        return geometricSchemeID;
    }

    public void setGeometricSchemeID(String geometricSchemeID) {
        this.geometricSchemeID = geometricSchemeID;
    }

    public Date getGeometricSchemeOriginDate() {
        return geometricSchemeOriginDate;
    }

    public void setGeometricSchemeOriginDate(Date geometricSchemeOriginDate) {
        this.geometricSchemeOriginDate = geometricSchemeOriginDate;
    }

    public BigDecimal getPlannedLotArea() {
        return plannedLotArea;
    }

    public void setPlannedLotArea(BigDecimal plannedLotArea) {
        this.plannedLotArea = plannedLotArea;
    }

    public String getPlannedLotCategory() {
        return plannedLotCategory;
    }

    public void setPlannedLotCategory(String plannedLotCategory) {
        this.plannedLotCategory = plannedLotCategory;
    }

    public String getPlannedLotNumberAdditional() {
        return plannedLotNumberAdditional;
    }

    public void setPlannedLotNumberAdditional(String plannedLotNumberAdditional) {
        this.plannedLotNumberAdditional = plannedLotNumberAdditional;
    }

    public String getPlannedLotNumberMain() {
        return plannedLotNumberMain;
    }

    public void setPlannedLotNumberMain(String plannedLotNumberMain) {
        this.plannedLotNumberMain = plannedLotNumberMain;
    }

    public String getPlannedLotNumberingType() {
        return plannedLotNumberingType;
    }

    public void setPlannedLotNumberingType(String plannedLotNumberingType) {
        this.plannedLotNumberingType = plannedLotNumberingType;
    }
}
