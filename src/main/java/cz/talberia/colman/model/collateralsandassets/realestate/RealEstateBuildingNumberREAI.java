/*
 * Persists a building number and city part for one RealEstateAssetItem. It is the item-side
 * counterpart of RealEstateBuildingNumber and has the same columns.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class RealEstateBuildingNumberREAI extends CSDynamicBaseEntity implements HasCadastreBuildingNumber {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_BUILDING_NUMBER")
    private String cadastreBuildingNumber;

    @Column(name = "CADASTRE_CITY_PART")
    private String cadastreCityPart;

    @Column(name = "OBJECT_ORDER")
    private BigDecimal objectOrder;

    /**
     * This field owns the link that the item's reBuildingNumReai set mirrors, so setting it here
     * is what stores the connection; adding to that set alone does not. The link is loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_ASSET_ITEM_ID")
    private RealEstateAssetItem realEstateAssetItem;

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String cadastreBuildingNumber) {
        this.cadastreBuildingNumber = cadastreBuildingNumber;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String cadastreCityPart) {
        this.cadastreCityPart = cadastreCityPart;
    }

    public BigDecimal getObjectOrder() {
        return objectOrder;
    }

    public void setObjectOrder(BigDecimal objectOrder) {
        this.objectOrder = objectOrder;
    }

    public RealEstateAssetItem getRealEstateAssetItem() {
        return realEstateAssetItem;
    }

    public void setRealEstateAssetItem(RealEstateAssetItem realEstateAssetItem) {
        this.realEstateAssetItem = realEstateAssetItem;
    }
}
