/*
 * Records a real estate asset item for a building that does not exist, adding only its intended
 * usage to what RealEstateAssetItem stores.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * Envers versions this entity's own columns without requiring referenced entities to be audited.
 */
@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class NonExistentBuildingREAI extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    @Column(name = "NON_EXISTENT_BUILDING_USAGE")
    private String nonExistentBuildingUsage;

    public String getNonExistentBuildingUsage() {
        return nonExistentBuildingUsage;
    }

    public void setNonExistentBuildingUsage(String nonExistentBuildingUsage) {
        this.nonExistentBuildingUsage = nonExistentBuildingUsage;
    }
}
