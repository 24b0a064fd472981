/*
 * Records a partner as issuer of one financial guarantee, as a partner-role row with discriminator
 * FIN_GUARANTEE_ISSUER. It exposes that guarantee as its collateral asset.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("FIN_GUARANTEE_ISSUER")
public class FinancialGuaranteeIssuer extends PartnerRole implements CollateralAssetHistoryItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FINANCIAL_GUARANTEE_ISSUER_FINANCIAL_GUARANTEE_ID")
    private FinancialGuaranteeAsset financialGuarantee;

    @Override
    public CollateralAsset getAsset() {
        // Returns the field itself, since a financial guarantee asset is a collateral asset; the
        // result is null while no guarantee is set.
        return financialGuarantee;
    }

    public FinancialGuaranteeAsset getFinancialGuarantee() {
        return financialGuarantee;
    }

    public void setFinancialGuarantee(FinancialGuaranteeAsset financialGuarantee) {
        this.financialGuarantee = financialGuarantee;
    }
}
