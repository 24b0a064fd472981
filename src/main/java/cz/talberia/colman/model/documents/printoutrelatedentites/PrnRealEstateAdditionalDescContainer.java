/*
 * Attaches an extra description for one RealEstateAssetItem to a PrnRealEstatePledgeContainer, as
 * a row of CMS_PRN_REAL_ESTATE_ADDITIONAL_DESC_CONTAINER.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_REAL_ESTATE_ADDITIONAL_DESC_CONTAINER")
public class PrnRealEstateAdditionalDescContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDITIONAL_DESCRIPTION")
    private String additionalDescription;

    /**
     * Owning side of the parent's prnRealEstateAdditionalDescContainers set. The parent removes
     * this row through its cascade when the parent itself is removed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_REAL_ESTATE_PLEDGE_CONTAINER_ID")
    private PrnRealEstatePledgeContainer prnRealEstatePledgeContainer;

    /**
     * Lazily loaded and settable, so the same description row can be moved to another asset item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_ASSET_ITEM_ID")
    private RealEstateAssetItem realEstateAssetItem;

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public PrnRealEstatePledgeContainer getPrnRealEstatePledgeContainer() {
        return prnRealEstatePledgeContainer;
    }

    public RealEstateAssetItem getRealEstateAssetItem() {
        return realEstateAssetItem;
    }

    public void setRealEstateAssetItem(RealEstateAssetItem realEstateAssetItem) {
        this.realEstateAssetItem = realEstateAssetItem;
    }
}
