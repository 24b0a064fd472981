package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Set;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class ELNNVSaveTest {

    @Test
    public void participantsAreSavedWithTheirEmailPhoneAndAddress() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        ELNNV elnnv = new ELNNV();
        Collateral collateral = crud.save(new Collateral(), ContainerTestSupport.systemContext());
        elnnv.setMainCollateral(collateral);
        elnnv.getCollaterals().add(collateral);
        elnnv = crud.save(elnnv, ContainerTestSupport.systemContext());
        for (int i = 0; i < 2; i++) {
            ELNNVParticipantPers participant = new ELNNVParticipantPers();
            participant.setSurname("ELS-" + i);
            Email email = new Email();
            email.setEmail("els-" + i + "@example.org");
            email.setElnnvParticipant(participant);
            participant.setEmail(email);
            PhoneNumber phone = new PhoneNumber();
            phone.setElnnvParticipant(participant);
            participant.setPhoneNumber(phone);
            PostalAddress address = new PostalAddress();
            address.setPermanentElnnvParticipant(participant);
            participant.setPermanentPostalAddress(address);
            participant.setElnnv(elnnv);
            elnnv.getElnnvParticipants().add(participant);
        }
        ELNNVManager bean = ContainerTestSupport.lookup("ELNNVManagerBean", ELNNVManager.class);

        bean.saveEntity(elnnv, ContainerTestSupport.systemContext());

        Set<ELNNVParticipant> saved = bean.fetchElnnvParticipants(elnnv.getId());
        assertEquals(2, saved.size());
        for (ELNNVParticipant participant : saved) {
            assertEquals(((ELNNVParticipantPers) participant).getSurname().toLowerCase() + "@example.org", participant.getEmail().getEmail());
            assertNotNull(participant.getPhoneNumber());
            assertNotNull(participant.getPermanentPostalAddress());
        }
    }
}
