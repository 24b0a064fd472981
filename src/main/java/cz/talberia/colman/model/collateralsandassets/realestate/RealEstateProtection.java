package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class RealEstateProtection extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String cadastreProtectionMethod;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstate realEstate;

    public String getCadastreProtectionMethod() {
        return cadastreProtectionMethod;
    }

    public void setCadastreProtectionMethod(String cadastreProtectionMethod) {
        this.cadastreProtectionMethod = cadastreProtectionMethod;
    }

    public RealEstate getRealEstate() {
        return realEstate;
    }

    public void setRealEstate(RealEstate realEstate) {
        this.realEstate = realEstate;
    }
}
