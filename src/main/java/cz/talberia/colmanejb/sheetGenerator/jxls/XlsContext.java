/*
 * Root data object for one collateral overview report, holding the partner sections, new and
 * existing collateral lists, guarantors, other partners, and the CZK and EUR totals with their
 * exchange rate. Lists start empty, amounts start at zero, and the generation date is the moment
 * of construction.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsContext {

    public List<XlsPartner> partners = new ArrayList<>();
    public Date generationDate = new Date();
    public BigDecimal totalAllocatedValueWithAffiliatesCZK = BigDecimal.ZERO;
    public BigDecimal totalAllocatedValueCZK = BigDecimal.ZERO;
    public BigDecimal totalAllocatedValueEUR = BigDecimal.ZERO;
    public BigDecimal exchangeRate = BigDecimal.ZERO;
    public String CEN;
    public List<XlsCollateral> newCollaterals = new ArrayList<>();
    public List<XlsCollateral> existingCollaterals = new ArrayList<>();
    public List<XlsGuarantor> guarantors = new ArrayList<>();
    public List<XlsPartner> otherPartners = new ArrayList<>();

}
