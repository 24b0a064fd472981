package cz.talberia.colman.model;

import cz.talberia.colman.model.CollateralAssetHistoryItem.TransitionsForHistory;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;

/** Something whose changes are recorded in the history of its collateral asset. */
public interface CollateralAssetHistoryItem {

    enum TransitionsForHistory {
        MODIFY("cscollateral/entityModifiedOperationForHistory"),
        DELETE("cscollateral/entityDeletedOperationForHistory");

        private final String text;

        TransitionsForHistory(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    Long getId();

    String getBusinessEntityDescriptorId();

    String getDescription();

    /** The asset whose history records the item. */
    CollateralAsset getAsset();
}
