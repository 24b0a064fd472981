package cz.talberia.colman.model.collateralsandassets.realestate;

import java.util.*;
import javax.persistence.*;

@Entity
public class ConstructionRightUsage extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private ConstructionRight constructionRight;

    @Transient
    private Set<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.ConstructionRightUsage> constructionRightUsage = new HashSet<>();

    public ConstructionRight getConstructionRight() {
        return constructionRight;
    }

    public void setConstructionRight(ConstructionRight constructionRight) {
        this.constructionRight = constructionRight;
    }

    public Set<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.ConstructionRightUsage> getConstructionRightUsage() {
        return constructionRightUsage;
    }

    public void setConstructionRightUsage(Set<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.ConstructionRightUsage> constructionRightUsage) {
        this.constructionRightUsage = constructionRightUsage;
    }
}
