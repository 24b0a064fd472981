/*
 * Checks how the share description bean fills a real-estate share's owner identification, owner
 * description and owner address from its one or two cadastre owners. The share is saved together
 * with its owners, and the bean receives only a new object carrying the saved id. The texts must
 * therefore come from owners the bean loads itself, not from fields of the object passed in.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colmanapi.description.RealEstateShareDescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RealEstateShareDescriptionManagerBeanTest {

    /**
     * Sets the owner's id under the given field name, which differs between persons and
     * organizations, and sets its description.
     */
    private static <O extends CadastreRealEstateShareOwner> O owner(O owner, String idField, String id, String description) throws Exception {
        ContainerTestSupport.with(owner, idField, id);
        ContainerTestSupport.with(owner, "description", description);
        return owner;
    }

    /** A share as a caller holds it: only its id, the owners (stored with the share) still to be loaded. */
    private static RealEstateShare storedShare(CadastreRealEstateShareOwner owner1, CadastreRealEstateShareOwner owner2) throws Exception {
        RealEstateShare share = new RealEstateShare();
        ContainerTestSupport.with(share, "shareOwner1", owner1);
        ContainerTestSupport.with(share, "shareOwner2", owner2);
        // The save result is used only for its generated id.
        share = ContainerTestSupport.crud().save(share, ContainerTestSupport.systemContext());
        RealEstateShare byId = new RealEstateShare();
        byId.setId(share.getId());
        return byId;
    }

    @Test
    public void spousesAreJoinedFromTheLoadedOwners() throws Exception {
        RealEstateShareDescriptionManager bean = ContainerTestSupport.lookup("RealEstateShareDescriptionManagerBean", RealEstateShareDescriptionManager.class);
        RealEstateShare share = storedShare(owner(new CadastreREShareOwnerPerson(), "personalId", "7001011234", "Petr Malý"),
                owner(new CadastreREShareOwnerPerson(), "personalId", "7551011235", "Jana Malá"));

        // With two persons, both ids and both descriptions are each joined with a comma and a
        // space.
        bean.calculateDescription(share);

        assertEquals("7001011234, 7551011235", share.getOwnerIdentification());
        assertEquals("Petr Malý, Jana Malá", share.getOwnerDescription());
        // Neither owner has an address, yet the joined text still carries the separator.
        assertEquals(", ", share.getOwnerAddress());
    }

    @Test
    public void organizationIsNamedByItsRegistrationNumberAndASecondOwnerIsIgnored() throws Exception {
        RealEstateShareDescriptionManager bean = ContainerTestSupport.lookup("RealEstateShareDescriptionManagerBean", RealEstateShareDescriptionManager.class);
        RealEstateShare share = storedShare(owner(new CadastreREShareOwnerOrganization(), "registrationNumber", "25596641", "Stavby s.r.o."),
                owner(new CadastreREShareOwnerPerson(), "personalId", "6001011111", "Karel Velký"));

        // With an organization as first owner, only that owner is used: its registration number,
        // its description and an empty address, with no separator.
        bean.calculateDescription(share);

        assertEquals("25596641", share.getOwnerIdentification());
        assertEquals("Stavby s.r.o.", share.getOwnerDescription());
        assertEquals("", share.getOwnerAddress());
    }
}
