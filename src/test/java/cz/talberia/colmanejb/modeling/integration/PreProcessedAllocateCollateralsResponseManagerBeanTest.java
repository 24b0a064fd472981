/*
 * Stores a partner and a pre-processed allocate-collaterals response for it through the
 * container's CrudManager. It then looks up the manager bean and checks its two finders against
 * that row: by the response's id and by the partner's cluid, including a cluid that has no row.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PreProcessedAllocateCollateralsResponse;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class PreProcessedAllocateCollateralsResponseManagerBeanTest {

    @Test
    public void storedResponseIsFoundByPartnerAndUnmarshalledByCluid() throws Throwable {
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid("PPR-CLUID-1");
        // The returned instance is used from here on, so the response below references the stored
        // partner rather than the unsaved one.
        partner = crud.save(partner, ContainerTestSupport.systemContext());
        PreProcessedAllocateCollateralsResponse stored = new PreProcessedAllocateCollateralsResponse();
        stored.setPartner(partner);
        // The response is kept as raw XML text. findByCluid is expected to read the application
        // element out of it, so "APP-77" must match the assertion below.
        stored.setResponse("<any xmlns=\"http://talberia.cz/backendservices/colman/collateralmodellingservice/v02_01\">"
                + "<application>APP-77</application></any>");
        stored = crud.save(stored, ContainerTestSupport.systemContext());
        PreProcessedAllocateCollateralsResponseManager bean = ContainerTestSupport.lookup(
                "PreProcessedAllocateCollateralsResponseManagerBean", PreProcessedAllocateCollateralsResponseManager.class);

        assertEquals("PPR-CLUID-1", bean.findWithPartner(stored.getId()).getPartner().getCluid());
        assertEquals("APP-77", bean.findByCluid("PPR-CLUID-1").getApplication());
        // A cluid with no stored response is expected to give null, not an exception.
        assertNull(bean.findByCluid("PPR-CLUID-unknown"));
    }
}
