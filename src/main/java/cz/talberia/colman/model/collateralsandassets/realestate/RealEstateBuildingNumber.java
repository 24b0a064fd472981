package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class RealEstateBuildingNumber extends cz.talberia.colman.model.CSDynamicBaseEntity implements cz.talberia.colman.model.collateralsandassets.realestate.HasCadastreBuildingNumber {

    private static final long serialVersionUID = 1L;

    private String cadastreBuildingNumber;

    private String cadastreCityPart;

    private Long objectOrder;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstate realEstate;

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

    public Long getObjectOrder() {
        return objectOrder;
    }

    public void setObjectOrder(Long objectOrder) {
        this.objectOrder = objectOrder;
    }

    public RealEstate getRealEstate() {
        return realEstate;
    }

    public void setRealEstate(RealEstate realEstate) {
        this.realEstate = realEstate;
    }
}
