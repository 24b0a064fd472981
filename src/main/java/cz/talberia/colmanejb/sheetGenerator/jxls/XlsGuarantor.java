/*
 * One guarantor row of the collateral overview report: the guaranteed collateral's identifiers and
 * status, the partner's identity and address, and its rating details.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.util.Date;

/**
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsGuarantor {

    public String assetId;
    public String collateralStatus;
    public String collateralCode;
    public String name;
    public String partnerAddress;
    public String description;
    public String naceCode;
    public String currentInternalRating;
    public String ratingMethod;
    public Date ratingApprovalDate;
    public String proposedRating;
    public String externalRatingProvider;
    public String guaranteeLimitation;

}
