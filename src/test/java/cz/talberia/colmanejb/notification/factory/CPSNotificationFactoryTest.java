/*
 * Finds the request type NotificationFactoryFacade gives the CPS notification of event 3044,
 * depending on the debtor's client category. Each call saves an asset with type settings, a
 * collateral on it, a debtor and a loan. It passes debtor and loan as the mainDebtor and
 * mainProduct attributes and reads the first notification returned.
 */
package cz.talberia.colmanejb.notification.factory;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CPSNotificationFactoryTest {

    /** The request type of the CPS notification of a quittance offer (3044) for a debtor of the client category. */
    private static String offerRequestType(String clientCategory) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = new CollateralAsset();
        // The asset gets saved type settings, and a collateral pointing at the saved asset is
        // saved too, so both exist before the facade runs.
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        crud.save(ContainerTestSupport.with(new Collateral(), "collateralAsset", asset), ContainerTestSupport.systemContext());
        Partner debtor = new Partner();
        debtor.setClientCategory(clientCategory);
        Map<String, Object> attrs = new HashMap<>();
        // Debtor and loan reach the facade only through this attribute map, under the keys
        // mainDebtor and mainProduct.
        attrs.put("mainDebtor", crud.save(debtor, ContainerTestSupport.systemContext()));
        attrs.put("mainProduct", crud.save(new Loan(), ContainerTestSupport.systemContext()));
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());

        // The cast assumes the first returned notification is the CPS one; anything else throws
        // ClassCastException.
        CPSTaskNotification cps = (CPSTaskNotification) ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications("3044", asset, attrs, ContainerTestSupport.systemContext()).get(0);
        return cps.getRequestType();
    }

    @Test
    public void aQuittanceOfferAsksForTheOfferOfTheDebtorsSegmentAndForNoneOutsideMseAndRetail() throws Exception {
        // MSE and retail debtors map to their own offer request types, while a corporate debtor
        // gets an empty request type rather than null.
        assertEquals("COLM_NNV_OFFER_MSE", offerRequestType(Partner.ClientCategories.MSE.getText()));
        assertEquals("COLM_NNV_OFFER_MNT", offerRequestType(Partner.ClientCategories.RETAIL.getText()));
        assertEquals("", offerRequestType(Partner.ClientCategories.CORPORATE.getText()));
    }
}
