package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

/** A client loaded from CRM (the ESB stand-in's records): its coded fields pass through the CDM code-table maps. */
public class ClientLoadFromCrmTest {

    @Before
    public void actAsSystemUser() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @Test
    public void personAndOrganizationGetTheirCodedFieldsMapped() throws Exception {
        PartnerManager bean = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class);

        Person person = bean.loadClient("1001", ContainerTestSupport.systemContext());
        Organization organization = bean.loadClient("2001", ContainerTestSupport.systemContext());

        assertEquals("M", person.getGender());
        assertEquals("CZ", person.getCitizenship());
        assertEquals("CZ", person.getTaxResidency());
        assertEquals("CZ", organization.getTaxResidency());
        assertEquals("LE", organization.getPartyType());
    }
}
