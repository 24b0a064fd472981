/*
 * Persists a protection method entry for one RealEstate. Beyond its database key, it carries an
 * object UUID that generateIfNullAndGetObjectUUID creates on demand.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.UUID;
import javax.persistence.*;

@Entity
public class RealEstateProtection extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_PROTECTION_METHOD")
    private String cadastreProtectionMethod;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    /**
     * The link is stored from this side through REAL_ESTATE_ID and loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_ID")
    private RealEstate realEstate;

    public String getCadastreProtectionMethod() {
        return cadastreProtectionMethod;
    }

    public void setCadastreProtectionMethod(String cadastreProtectionMethod) {
        this.cadastreProtectionMethod = cadastreProtectionMethod;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public RealEstate getRealEstate() {
        return realEstate;
    }

    public void setRealEstate(RealEstate realEstate) {
        this.realEstate = realEstate;
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // The first call assigns a random UUID and later calls return it unchanged. setObjectUUID
        // can still overwrite it.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
