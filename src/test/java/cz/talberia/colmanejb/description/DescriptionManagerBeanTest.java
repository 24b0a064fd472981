/*
 * Checks two outputs of the general description bean: the contact text it writes for each postal
 * address of a partner, and the description of cadastre share owners. Each test looks the bean up
 * by name and fills plain model objects without saving them. It then runs one calculate call and
 * reads back the text that call set on the same objects.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class DescriptionManagerBeanTest {

    /**
     * Builds an address from its seven parts in the order they are passed; a null part means that
     * part of the address is absent.
     */
    private static PostalAddress address(String type, String street, String registryNumber, String buildingNumber, String city,
            String zip, String country) {
        PostalAddress address = new PostalAddress();
        ContainerTestSupport.with(address, "addressType", type);
        ContainerTestSupport.with(address, "street", street);
        ContainerTestSupport.with(address, "registryBuildingNumber", registryNumber);
        ContainerTestSupport.with(address, "buildingNumber", buildingNumber);
        ContainerTestSupport.with(address, "city", city);
        ContainerTestSupport.with(address, "zipCode", zip);
        ContainerTestSupport.with(address, "country", country);
        return address;
    }

    @Test
    public void addressesAreWrittenStreetFirstOrCityFirstAndNameAForeignCountry() throws Exception {
        DescriptionManager bean = ContainerTestSupport.lookup("DescriptionManagerBean", DescriptionManager.class);
        // With a street and country SK, the expected text starts with the street, then registry
        // and building number joined by a slash (12/3), then city and zip, and ends with the
        // country written out.
        PostalAddress withStreet = address("PERMANENT", "Kotlářská", "12", "3", "Brno", "60200", "SK");
        // With no street or registry number, the city leads, followed by the building number and
        // zip, and the domestic code CZ adds no country.
        PostalAddress withoutStreet = address("CORRESPONDENCE", null, null, "7", "Lhota", "39601", "CZ");
        Organization partner = new Organization();
        partner.getContacts().add(withStreet);
        partner.getContacts().add(withoutStreet);

        // One call on the partner fills the content of both addresses in its contacts, so both are
        // checked after it.
        bean.calculateConcatDescription(partner);

        assertEquals("Permanent address: Kotlářská 12/3 Brno 60200 Slovakia", withStreet.getContactContent());
        assertEquals("Correspondence address: Lhota 7 39601", withoutStreet.getContactContent());
    }

    @Test
    public void shareOwnersAreNamedAsTheCadastreListsThem() throws Exception {
        DescriptionManager bean = ContainerTestSupport.lookup("DescriptionManagerBean", DescriptionManager.class);
        CadastreREShareOwnerPerson person = new CadastreREShareOwnerPerson();
        ContainerTestSupport.with(person, "surname", "Malý");
        ContainerTestSupport.with(person, "forename", "Petr");
        ContainerTestSupport.with(person, "personalId", "7001011234");
        CadastreREShareOwnerOrganization organization = new CadastreREShareOwnerOrganization();
        ContainerTestSupport.with(organization, "name", "Stavby s.r.o.");
        ContainerTestSupport.with(organization, "registrationNumber", "25596641");

        // A person is described by surname, forename and personal id; an organization by name and
        // registration number, all separated by spaces.
        bean.calculateDescription(person);
        bean.calculateDescription(organization);

        assertEquals("Malý Petr 7001011234", person.getDescription());
        assertEquals("Stavby s.r.o. 25596641", organization.getDescription());
    }
}
