package cz.talberia.colmanejb.sheetGenerator.jxls;

/**
 *
 * Holder for Jxls generated reports (FU Refresh from Cadastre)
 */
public class XlsPledgeRegistrarNumber {

    /**
     * Both fields start null, with no defaults.
     */
    public String value;
    public String number;
}
