package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Holder for Jxls generated reports (FU Refresh from Cadastre)
 */
public class XlsReai {

    public String description;
    public String cadastreArea;
    public String recommendedAction;
    /**
     * The check list starts empty and is not null unless reassigned.
     */
    public List<XlsReaiCheck> checkLists = new ArrayList<>();

}
