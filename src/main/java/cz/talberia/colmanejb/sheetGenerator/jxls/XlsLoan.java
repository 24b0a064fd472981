/*
 * One loan row of the collateral overview report, holding its link, limit, per-facility LTV and
 * its collateral rows.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsLoan {

    public String shortName;
    public String description;
    public XlsLink link = new XlsLink("", "");
    public BigDecimal ltvPerFacility;
    public BigDecimal limit = BigDecimal.ZERO;
    public List<XlsCollateral> collaterals = new ArrayList<>();

    /**
     * Selects the existing (legal) view or the modeled view throughout the report building.
     */
    public enum Type {
	EXIST, MODELED
    }

}
