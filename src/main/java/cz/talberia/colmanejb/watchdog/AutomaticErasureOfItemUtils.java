/*
 * Keeps a list of flag values, separated by comma and space, in a real estate asset item's
 * items-proposed-for-release text. A value is added only when the presence check does not find it,
 * and it is removed by rebuilding the list without entries equal to it.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;

import hu.appello.webdp.util.StringUtils;

public class AutomaticErasureOfItemUtils {
	
    public static void addCFR_NNV(String cfr_nnv, RealEstateAssetItem reai) {
    	if (hasCFR_NNV(cfr_nnv, reai)) {
            return;
         } else {
            // An empty field takes the value alone; otherwise it is appended, so "X" plus "Y"
            // gives "X, Y".
            reai.setItemProposedForRelease(StringUtils.isEmpty(reai.getItemProposedForRelease()) ?
                  cfr_nnv : reai.getItemProposedForRelease() + ", " + cfr_nnv);
    	 }
    }
    
    public static boolean removeCFR_NNV(String cfr_nnv, RealEstateAssetItem reai) {
        if (!hasCFR_NNV(cfr_nnv, reai)) {
            return false;
        } else {
           // Rejoins every entry not equal to cfr_nnv, so "A, B, C" minus "B" gives "A, C".
           String[] processingFlags = reai.getItemProposedForRelease().split(", ");
           StringBuilder sb = new StringBuilder();
           for (String currProcessingFlag : processingFlags) {
              if (!currProcessingFlag.equals(cfr_nnv)) {
                 if (sb.length() > 0) {
                    sb.append(", ");
                 }
                 sb.append(currProcessingFlag);
              }
           }
           reai.setItemProposedForRelease(sb.toString());
           return true;
        }
    }
    
    public static boolean hasCFR_NNV(String cfr_nnv, RealEstateAssetItem reai) {
        // A substring test, not a per-entry one: "AB" is found in "ABC". A null item, an empty
        // field or an empty value gives false.
        return reai == null || StringUtils.isEmpty(reai.getItemProposedForRelease()) || StringUtils.isEmpty(cfr_nnv) ?
            false : reai.getItemProposedForRelease().indexOf(cfr_nnv) >= 0;
     }
    
}
