/*
 * Records a real estate asset item for property the cadastre does not register, held as free text,
 * and supplies the cadastre key used for such items.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class NonRegisteredREAI extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Declared with length 4000 instead of the default 255 that JPA uses for String columns.
     */
    @Column(name = "REAL_ESTATE_DESCRIPTION", length = 4000)
    private String realEstateDescription;

    public String getRealEstateDescription() {
        return realEstateDescription;
    }

    public void setRealEstateDescription(String realEstateDescription) {
        this.realEstateDescription = realEstateDescription;
    }

    /** A real estate the cadastre does not hold is known by its description. */
    @Override
    protected String cadastreKey() {
        // The key is the kind NONREG plus one part, so a description Garden shed gives
        // NONREG/Garden shed and a null one gives NONREG/.
        return RealEstate.technicalKey("NONREG", getDescription());
    }
}
