/*
 * Checks that finishing the default state machine's "delete" transition on a stored certificate
 * removes both the certificate and an entry linked to it. The data is saved under the system
 * context. The transition is then started and finished as two calls that share one transition
 * context.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The certificate's delete business method, run by the default state machine's "delete" transition. */
public class PropertyCertificateBusinessMethodsTest {

    @Test
    public void deletedCertificateTakesItsEntriesWithIt() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setState("CREATED");
        // The functional unit is saved before the certificate, so the certificate refers to a
        // stored unit when it is saved itself.
        certificate.setFunctionalUnit(crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext()));
        certificate = crud.save(certificate, ContainerTestSupport.systemContext());
        PropertyCertificateEntry entry = new PropertyCertificateEntry();
        entry.setPropertyCertificate(certificate);
        entry = crud.save(entry, ContainerTestSupport.systemContext());
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        // The transition starts on the certificate as found again by id, not on the object that
        // the save returned.
        StateMachineTransitionInstance delete = stateMachines.startTransition(crud.find(PropertyCertificate.class, certificate.getId()),
                "wdp/DefaultStateMachine", "delete", tctx, false);
        // Removal is checked only after this call, which takes the instance returned by
        // startTransition and the same context.
        stateMachines.finishTransition(delete, tctx);

        assertNull(crud.find(PropertyCertificate.class, certificate.getId()));
        // A null here shows that the delete reached the entry linked to the certificate, not just
        // the certificate row.
        assertNull(crud.find(PropertyCertificateEntry.class, entry.getId()));
    }
}
