/*
 * Local EJB contract for reading and maintaining the items that make up a collateral asset, mostly
 * real estate items. Lookups are keyed by id, by a real estate identifier or by a related entity,
 * and several fetch methods return a related object loaded from a given one. Other groups cover
 * pledgers and their printout share containers, building and lot relations, and security item
 * values. It also covers removing an item or its relationships under a caller's execution context.
 */
package cz.talberia.colmanapi.assetitem;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.security.Bonds;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralAssetItemManagerBean}.
 */
@Local
public interface CollateralAssetItemManager {

    /**
     * Looks up by the real estate's string identifier, not by a numeric Long id as the methods
     * below do.
     */
    RealEstate getRealEstateByRealEstateID(String realEstateID);

    List<CollateralAssetItem> findCollateralsAssetItemsForCollateralAsset(CollateralAsset asset);

    void disconnectRealEstateItem(RealEstateAssetItem item);

    void removeRealEstateAssetItemRelationships(RealEstateAssetItem realEstateAssetItem, MethodExecutionContext context);

    RealEstateAssetItem getPopulatedREAsset(Long reAssetItemId);

    /**
     * This method and the next take the same item id: this one returns pledger entities, and the
     * next returns only their organizations' cluid strings.
     */
    List<RealEstatePledger> getPledgers(Long reAssetItemId);

    List<String> getOrganizationCluidsForPledgers(Long reAssetItemId);

    List<RealEstateBuildingNumberREAI> fetchBuildingNumberREAIs(BuildingREAI buildingREAI);

    String calculateSecurityAssetItemValues(SecurityAssetItem securityAssetItem);

    Bonds refreshBonds(Bonds item);

    Set<RealEstateRelationshipREAI> fetchRealEstateRelationshipREAIFroms(Long reaiId);

    RealEstateAssetItem getREAIOfRealEstate(RealEstate realEstate);

    /**
     * Declared as a boxed Boolean, so using the result directly in a condition throws
     * NullPointerException when it is null.
     */
    Boolean isPartOfBuilding(Long buildingId, Long lotId, String realEstateRelationshipType);

    PropertyCertificate fetchPropertyCertificate(RealEstateAssetItem reai);

    List<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainersForPledger(RealEstatePledger pledger);

    /**
     * Same lookup as the one above, narrowed by a given pledge container as well.
     */
    List<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainersForPledgerAndContainer(RealEstatePledger pledger, PrnRealEstatePledgeContainer prnRealEstatePledgeContainer);

    PrnRealEstatePledgeShareContainer fetchPrnRealEstatePledgeShareContainer(PrnRealEstatePledgeShareContainer prnRealEstatePledgeShareContainer);

    List<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainersForPledgeContainer(PrnRealEstatePledgeContainer container);

    List<PrnRealEstateAdditionalDescContainer> getPrnRealEstateAdditionalDescContainers(PrnRealEstatePledgeContainer container);

    List<RealEstatePledger> getRealEstatePledgers(RealEstateAssetItem assetItem);

    /**
     * Takes the same item as the method above, and its name limits the result to pledgers that
     * carry a pledge share.
     */
    List<RealEstatePledger> getRealEstatePledgersWithPledgeShare(RealEstateAssetItem assetItem);

    Set<Building> getRelatedBuildings(RealEstateAssetItem reai);

    Set<Lot> getRelatedLots(RealEstateAssetItem reai);

    void deleteREAI(RealEstateAssetItem reai, MethodExecutionContext context);

    /**
     * Returns a Set, so equal items collapse into one entry; the cfr_nnv argument is passed as a
     * plain string.
     */
    Set<RealEstateAssetItem> getREAIsByAutomaticErasureOfItems(String cfr_nnv);
}
