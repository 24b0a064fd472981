/*
 * One partner section of the collateral overview report. It holds links to the partner and to its
 * existing and new models, its loans split into new, existing and all, and allocated value and
 * coverage totals for each view, all starting at zero.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsPartner {

    public String shortName;
    public String description;
    public XlsLink link;
    public XlsLink existingLink;
    public XlsLink newLink;
    public List<XlsLoan> newLoans = new ArrayList<>();
    public List<XlsLoan> existingLoans = new ArrayList<>();
    public List<XlsLoan> allLoans = new ArrayList<>();
    public BigDecimal existingAllocatedValue = BigDecimal.ZERO;
    public BigDecimal newAllocatedValue = BigDecimal.ZERO;
    public BigDecimal existingCoverage = BigDecimal.ZERO;
    public BigDecimal newCoverage = BigDecimal.ZERO;

}
