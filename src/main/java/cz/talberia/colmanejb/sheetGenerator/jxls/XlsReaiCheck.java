package cz.talberia.colmanejb.sheetGenerator.jxls;

/**
 *
 * Holder for Jxls generated reports (FU Refresh from Cadastre)
 */
public class XlsReaiCheck {

    /**
     * One text value per check row. It starts null.
     */
    public String check;
}
