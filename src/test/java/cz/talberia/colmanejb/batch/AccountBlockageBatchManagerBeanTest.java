package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.batch.AccountBlockageBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class AccountBlockageBatchManagerBeanTest {

    @Test
    public void blockageIsReadWithItsDepositAndAccountOwnerForTheExpiryNotice() throws Exception {
        AccountBlockageBatchManager bean = ContainerTestSupport.lookup("AccountBlockageBatchManagerBean", AccountBlockageBatchManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Partner client = new Partner();
        AccountOwner owner = new AccountOwner();
        owner.setPartner(crud.save(client, ContainerTestSupport.systemContext()));
        owner.setState("T3-OWNER-STATE");
        DepositAsset deposit = new DepositAsset();
        deposit.setAccountOvner(crud.save(owner, ContainerTestSupport.systemContext()));
        AccountBlockage blockage = new AccountBlockage();
        blockage.setDeposit(crud.save(deposit, ContainerTestSupport.systemContext()));
        blockage = crud.save(blockage, ContainerTestSupport.systemContext());

        AccountBlockage fetched = bean.fetch(blockage.getId());

        assertEquals("T3-OWNER-STATE", fetched.getDeposit().getAccountOvner().getState());
        assertNull(bean.fetch(null));
    }
}
