/*
 * Static rule functions check collateral asset items. The two movable-item checks resolve the item
 * and its asset to movable types and pass them to the collateral asset manager EJB. The two checks
 * on a non-existent building unit are computed locally from its fields.
 */
package cz.talberia.colmanejb.assetitem;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.util.ColmanFraction;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;

import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.util.EJBHelper;

@RuleFunctionContainer(value = "assetitemRuleFunctionHolder")
public class AssetItemRuleFunctions {

  /**
   * The item must resolve to a MovableAssetItem and its asset to a MovableAsset, or the casts
   * throw ClassCastException; the result comes wholly from the manager EJB.
   */
  public static boolean validateHasItemSameAsset(CollateralAssetItem assetItem) {
    MovableAssetItem movableAssetItem = (MovableAssetItem) CollateralAssetBatchHelper.getImplementation(assetItem);
    MovableAsset movableAsset = (MovableAsset) CollateralAssetBatchHelper.getImplementation(movableAssetItem.getAsset());

    CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
    return collateralAssetManager.validateHasItemSameAsset(movableAssetItem, movableAsset);
  }

  /**
   * Resolves the item and its asset the same way as the same-asset check, with the same cast
   * precondition, then asks the manager for the other-asset result.
   */
  public static boolean validateHasItemAnotherAsset(CollateralAssetItem assetItem) {
    MovableAssetItem movableAssetItem = (MovableAssetItem) CollateralAssetBatchHelper.getImplementation(assetItem);
    MovableAsset movableAsset = (MovableAsset) CollateralAssetBatchHelper.getImplementation(movableAssetItem.getAsset());

    CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
    return collateralAssetManager.validateHasItemAnotherAsset(movableAssetItem, movableAsset);
  }

  public static boolean isCoownershipShareValid(NonExistentBuildingUnitREAI nonExistentBuildingUnitREAI) {
    String coownershipShare = nonExistentBuildingUnitREAI.getCoownershipShare();
    // An unset share is not checked and counts as valid.
    if (coownershipShare == null) {
      return true;
    }

    ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(coownershipShare);
    // The share must convert and lie in the range (0, 1]: a share equal to one half or to one
    // passes, while zero, a negative value or anything above one fails, as does a string that
    // converts to null.
    return fraction != null && fraction.compareTo(ColmanFraction.ZERO) > 0 && fraction.compareTo(ColmanFraction.ONE) <= 0;
  }

  /**
   * A null floor, or a unit number that does not parse as an integer (including null, which also
   * makes parseInt throw NumberFormatException), skips the comparison and yields true.
   */
  public static boolean isFloorLessThanUnitNumber(NonExistentBuildingUnitREAI nonExistentBuildingUnitREAI) {
    Integer floor = nonExistentBuildingUnitREAI.getBuildingUnitFloor();
    if (floor != null) {
      String buildingUnitNumber = nonExistentBuildingUnitREAI.getBuildingUnitNumber();
      try {
        Integer bun = Integer.parseInt(buildingUnitNumber);
        // Equal values pass: floor 3 with unit "3" or "12" returns true, and floor 5 with unit "4"
        // returns false.
        if (floor.compareTo(bun) <= 0) {
          return true;
        } else {
          return false;
        }
      } catch (NumberFormatException e) {
        // a non-numeric unit number is not compared and counts as valid
      }
    }
    return true;
  }

}
