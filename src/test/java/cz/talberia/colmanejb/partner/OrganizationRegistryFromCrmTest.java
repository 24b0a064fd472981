package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The commercial register record of an organization loaded from CRM: the registration authority read as a courthouse. */
public class OrganizationRegistryFromCrmTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /** CRM names the authority "Krajský soud v Brně": the courthouse type is the one whose Czech name is "Krajský soud". */
    @Test
    public void theRegistrationAuthorityGivesTheCourthouseTypeAndCity() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        PartnerManager bean = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class);

        for (String cluid : new String[] {"2001", "2002"}) {
            bean.loadClient(cluid, ContainerTestSupport.systemContext());

            assertArrayEquals(new Object[] {"REGIONAL", "Brně"}, (Object[]) ContainerTestSupport.crud().runJPQLQuery(
                    "select r.courthouseType, r.city from LegalOrganizationRegistry r where r.organization.cluid = ?1", cluid).get(0));
        }
    }
}
