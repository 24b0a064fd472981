package cz.talberia.colmanejb.asset;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.StringUtils;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 * Maps a textual client rating to a numeric level through the code list description.
 */
@Stateless
@LocalBean
public class CollateralAssetBatchCDMRating {

  @EJB
  private CodeListManager codeListManager;


  /**
   * Returns rating level on number scale from rating in text (dynamic code list)
   *
   * @param rating
   * @return 0 for unknown, 1-8 for rating level
   */
  public int getCDMRating(String rating) {
    int result = 0;
    CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_FscsClientRating", rating, "cscollateral");
    if (codeElement != null) {
      String userData = codeElement.getDescription();
      if (StringUtils.isNotEmpty(userData) && Character.isDigit(userData.charAt(0))) {
        // Only the first digit counts: description "3" gives 3 and "12" gives 1. A leading 9
        // becomes 0, the unknown value.
        result = Integer.parseInt(userData.substring(0, 1));
        if (result > 8) {
          result = 0;
        }
      }
    }
    return result;
  }
}
