/*
 * Holds one collateral row of the collateral overview report as public fields: identifiers,
 * provider and lender text, values and haircuts, linked facilities and validity. The link starts
 * as an empty placeholder and the allocated value as zero, so neither is null in a row left
 * unfilled.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsCollateral {

    public String lender;
    public BigDecimal allocatedValue = BigDecimal.ZERO;
    public String crossCollateral;
    public String comment;
    public XlsLink link = new XlsLink("", "");
    public String assetId;
    public String status;
    public String code;
    public String type;
    public String provider;
    public BigDecimal baseValue;
    public BigDecimal priorClaimsForThirdParty;
    public Double haircut;
    public Double maxHaircut;
    public BigDecimal effectiveValue;
    public Double freeOfBasePercent;
    public String description;
    public String lastValuationDate;
    public String securedFacilities;
    public String contracts;
    public BigDecimal limitPercentage;
    public Date validTo;

}
