/*
 * Builds a partner, a modeling entity and a deposit that CollateralAssetManager fills with its
 * default values. It then stores a blockage on that deposit and checks that the batch bean's fetch
 * returns the blockage with its deposit's account owner reachable. Fetching with a null id must
 * return null.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.AccountBlockageBatchManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class AccountBlockageBatchManagerBeanTest {

    @Test
    public void blockageIsReadWithItsDepositAndAccountOwnerForTheExpiryNotice() throws Exception {
        AccountBlockageBatchManager bean = ContainerTestSupport.lookup("AccountBlockageBatchManagerBean", AccountBlockageBatchManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Person client = new Person();
        // The nanoTime suffix keeps the cluid unique when the test runs repeatedly against the
        // same database; the assetId below uses the same trick.
        client.setCluid("T3-BLOCKAGE-" + System.nanoTime());
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(client, ContainerTestSupport.systemContext()));
        model.setState("CREATED");
        model = crud.save(model, ContainerTestSupport.systemContext());
        // The deposit is stored with its default account owner, as a new deposit of a model is.
        DepositAsset deposit = new DepositAsset();
        deposit.setAssetId("T3-DEPOSIT-" + System.nanoTime());
        // The system context is put on the thread only for the assetDefaultValues call. It is
        // cleared in finally so that a failing call does not leave it set for later code on the
        // same thread.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        try {
            ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class)
                    .assetDefaultValues(deposit, model, ContainerTestSupport.systemContext());
        } finally {
            MethodExecutionContextTreadLocal.set(null);
        }
        AccountBlockage blockage = new AccountBlockage();
        // The deposit is read back by its unique assetId, so the blockage points at the row that
        // assetDefaultValues stored together with its owner.
        blockage.setDeposit(crud.runJPQLQuery("select d from DepositAsset d where d.assetId = ?1", DepositAsset.class,
                deposit.getAssetId()).get(0));
        blockage = crud.save(blockage, ContainerTestSupport.systemContext());

        AccountBlockage fetched = bean.fetch(blockage.getId());

        // This fails with a NullPointerException rather than a plain mismatch if fetch returns the
        // blockage without its deposit or account owner.
        assertEquals("DEPOW", fetched.getDeposit().getAccountOvner().getPartnerRoleType());
        assertNull(bean.fetch(null));
    }
}
