/*
 * Plain public-field row for one asset in the collateral overview report, with an empty link and
 * zero allocated value until filled.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.math.BigDecimal;

/**
 *
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsAsset {
    public String shortName;
    public XlsLink link = new XlsLink("", "");
    public String Lender;
    public BigDecimal allocatedValue = BigDecimal.ZERO;
    public String crossCollateral;
    public String comment;
}
