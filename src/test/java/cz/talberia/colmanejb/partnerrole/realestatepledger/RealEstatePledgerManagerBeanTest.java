/*
 * Checks two RealEstatePledgerManager calls. The first is whether a candidate pledger's partner,
 * together with its sjm partner, already pledges an asset item. The second is identifying a
 * pledger from a legal-entity share owner without saving, where the outcome is reported on the
 * pledger. The system context is set before and cleared after each test.
 */
package cz.talberia.colmanejb.partnerrole.realestatepledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class RealEstatePledgerManagerBeanTest {

    /** Saving asset items writes their history, which reads the caller's context as the request thread carries it. */
    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * With a null item, returns the unsaved pledger as the candidate to check. Otherwise it links
     * the pledger to the item by field name and saves it.
     */
    private static RealEstatePledger pledger(LotREAI item, Partner partner, Partner sjmPartner) throws Exception {
        RealEstatePledger pledger = new RealEstatePledger();
        pledger.setPartner(partner);
        pledger.setSjmPartner(sjmPartner);
        if (item == null) {
            return pledger;
        }
        ContainerTestSupport.with(pledger, "realEstateAssetItem", item);
        return ContainerTestSupport.crud().save(pledger, ContainerTestSupport.systemContext());
    }

    @Test
    public void partnerCountsAsAlreadyPledgingOnlyWhenTwoExistingPledgersMatchIncludingTheSjmPartner() throws Exception {
        RealEstatePledgerManager bean = ContainerTestSupport.lookup("RealEstatePledgerManagerBean", RealEstatePledgerManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Person a = crud.save(new Person(), ContainerTestSupport.systemContext());
        Person b = crud.save(new Person(), ContainerTestSupport.systemContext());
        Person spouse = crud.save(new Person(), ContainerTestSupport.systemContext());
        LotREAI item = crud.save(new LotREAI(), ContainerTestSupport.systemContext());
        pledger(item, a, null);
        pledger(item, a, null);
        // The item now has two pledgers for a and one for b, none of them with an sjm partner.
        pledger(item, b, null);

        // a appears in two existing pledgers, so the answer is true.
        assertTrue(bean.checkPartnerInExistingPledgers(pledger(null, a, null), item));
        // b appears in only one existing pledger, so a single match is not enough.
        assertFalse(bean.checkPartnerInExistingPledgers(pledger(null, b, null), item));
        // The partner is a, but the sjm partner is spouse while the existing pledgers have none,
        // so the sjm partner must match too.
        assertFalse(bean.checkPartnerInExistingPledgers(pledger(null, a, spouse), item));
    }

    @Test
    public void anOrganizationOwnerWithoutRegistrationNumberLeavesThePledgerNotFound() throws Exception {
        RealEstatePledgerManager bean = ContainerTestSupport.lookup("RealEstatePledgerManagerBean", RealEstatePledgerManager.class);
        RealEstateShare share = new RealEstateShare();
        // Owner type LE with an organization owner that has no registration number set.
        share.setOwnerType("LE");
        share.setShareOwner1(new CadastreREShareOwnerOrganization());
        RealEstatePledger pledger = new RealEstatePledger();
        pledger.setState("UNIDENTIFIED");
        pledger.setCadastreREShare(share);

        // Nothing here is saved; the pledger and share exist only in memory.
        assertFalse(bean.identifyPledgerWithoutSave(pledger));
        // The not-found outcome is recorded in the pledger's problem state.
        assertEquals("cscollateral/identifyPledgersInCrm/notFound", pledger.getProblemState());
    }
}
