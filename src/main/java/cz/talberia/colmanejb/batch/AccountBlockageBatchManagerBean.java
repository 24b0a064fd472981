/*
 * Sends an expiry notification for an account blockage, and loads a blockage together with its
 * deposit and that deposit's owner. The notify method gathers partner, deposit and collateral
 * details into a map of text attributes. It then hands the map and the blockage to the
 * notification manager under a fixed notification code. Fetch loads in one query the deposit and
 * account owner that the notify method reads.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.AccountBlockageBatchManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Bean implementation of AccountBlockageBatchManager
 */
@Stateless
public class AccountBlockageBatchManagerBean extends CSBatchManagerBean implements AccountBlockageBatchManager
{
    @EJB
    private CSNotificationManager notificationManager;

    @EJB
    private CollateralManager collateralManager;

    /**
     * Keys of the custom attribute map sent with the notification.
     */
    private static final String PARTNER_NAME = "partnerName";
    private static final String ICO = "ico";
    private static final String CLAIM_VALUE = "claimValue";
    private static final String CURRENCY = "currency";
    private static final String AGREEMENT_NUMBER = "agreementNumber";
    private static final String BLOCKAGE_DESCRIPTION = "blockageDescription";
    private static final String ACCOUNT_NUMBER = "accountNumber";
    private static final String ASSET_ID = "assetId";

    public void notifyAboutAccountBlockageExpiration(AccountBlockage accountBlockage) {

        // Without a blockage or a deposit there is nothing to report, so no notification is sent.
        if(accountBlockage == null || accountBlockage.getDeposit() == null) {
            return;
        }
        DepositAsset depositAsset = accountBlockage.getDeposit();
        Partner partner = depositAsset.getAccountOvner().getPartner();
        // The collateral supplies the agreement number; when the deposit has none, the method
        // returns without notifying.
        Collateral collateral = collateralManager.getCollateralWithEarliestEffectivenessDate(depositAsset);

        if(collateral == null) {
            return;
        }

        Map<String, Object> customAttrs = new HashMap<String, Object>();
        // Each value falls back to an empty string when its source is null, so the map always
        // holds all eight keys.
        customAttrs.put(PARTNER_NAME, partner.getDescription() != null ? partner.getDescription() : "");
        String ico = "";
        // Only organizations carry a registration number; other partner types send an empty one.
        if(partner instanceof Organization) {
            ico = ((Organization)partner).getRegistrationNumber();
        }
        customAttrs.put(ICO, ico != null ? ico : "");
        customAttrs.put(CLAIM_VALUE, accountBlockage.getClaimValue()!= null ? accountBlockage.getClaimValue() : "");
        customAttrs.put(CURRENCY, depositAsset.getCurrency() != null ? depositAsset.getCurrency() : "");
        customAttrs.put(AGREEMENT_NUMBER, collateral.getAgreementNumber() != null ? collateral.getAgreementNumber() : "");
        customAttrs.put(BLOCKAGE_DESCRIPTION, accountBlockage.getBlockageDescription() != null ? accountBlockage.getBlockageDescription() : "");
        // Prefix "19", account "123456" and bank code "0800" give "19 - 123456 / 0800"; an empty
        // prefix gives "123456 / 0800".
        customAttrs.put(ACCOUNT_NUMBER, (StringUtils.isNotEmpty(depositAsset.getBankAccountPrefix()) ? depositAsset.getBankAccountPrefix() + " - " : "")
                + (depositAsset.getBankAccount() != null ? depositAsset.getBankAccount() : "") + " / " + (depositAsset.getBankCode() != null ? depositAsset.getBankCode() : ""));
        customAttrs.put(ASSET_ID, depositAsset.getAssetId() != null ? depositAsset.getAssetId() : "");
        notificationManager.fireNotification("3035", (BusinessEntityHolder) accountBlockage, customAttrs, getMethodExecutionContext());
    }

    @Override
    public AccountBlockage fetch(final Long id) {
        // A null id returns null without running a query.
        if(id == null) {
            return null;
        }
        // Left fetch joins keep blockages that lack a deposit or owner, and load both in the same
        // query.
        final String jpql = "SELECT accountBlockage FROM " + AccountBlockage.class.getSimpleName() + " accountBlockage "
            + "LEFT JOIN FETCH accountBlockage.deposit depositAsset "
            + "LEFT JOIN FETCH depositAsset.accountOvner depositOwner "
            + "WHERE accountBlockage.id = ?";
        return runJPQLQueryWithSingleResult(jpql, AccountBlockage.class, new Object[]{id});
    }


}
