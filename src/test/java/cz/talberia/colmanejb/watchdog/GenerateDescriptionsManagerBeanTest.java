/*
 * Checks the description text GenerateDescriptionsManager builds for several watchdog entity
 * kinds. A saved procedure is passed by class and id, and its description and processing flags are
 * read back from the database. Persons, ownership changes and buildings are passed as unsaved
 * objects, and their description fields are read straight off those objects. Expected texts
 * combine stored field values with names the bean supplies for codes.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.PartnerChangeOwnership;
import cz.talberia.colman.model.watchdog.WatchdogBuilding;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.watchdog.GenerateDescriptionsManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class GenerateDescriptionsManagerBeanTest {

    private static GenerateDescriptionsManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("GenerateDescriptionsManagerBean", GenerateDescriptionsManager.class);
    }

    /**
     * Walks from the entity's class up the superclass chain until one declares the field, then
     * reads it through reflection. A name declared nowhere ends in a NullPointerException once the
     * chain passes Object.
     */
    private static Object field(Object entity, String name) throws Exception {
        for (Class<?> c = entity.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(entity);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
    }

    @Test
    public void storedProcedureGetsItsNumberAndCadastreSiteNameAndIsFlagged() throws Exception {
        CadastreProcedure procedure = ContainerTestSupport.with(new CadastreProcedure(), "cadastreProcedureNumber", "V-10/2024-101");
        procedure = ContainerTestSupport.crud().save(procedure, ContainerTestSupport.systemContext());

        bean.generateDescriptionForWatchdogEntity(CadastreProcedure.class, procedure.getId());

        // Reads both columns for the one procedure in a single row: index 0 is the description and
        // index 1 the flags.
        List<Object[]> row = ContainerTestSupport.crud().runJPQLQuery(
                "SELECT p.description, p.processingFlags FROM CadastreProcedure p WHERE p.id = ?", procedure.getId());
        // The expected text is the procedure number, then ", ", then the name of the cadastre
        // site.
        assertEquals("V-10/2024-101, Katastrální pracoviště Praha", row.get(0)[0]);
        // Only containment is checked, so other flags may also be present.
        assertTrue(((String) row.get(0)[1]).contains("DESCRIPTION_GENERATED"));
    }

    @Test
    public void personIsDescribedByDegreesNamesAndPersonalIdWithSeparatorsOnlyBetweenParts() throws Exception {
        WatchdogPerson full = new WatchdogPerson();
        ContainerTestSupport.with(full, "degree", "Ing.");
        ContainerTestSupport.with(full, "forename", "Jan");
        ContainerTestSupport.with(full, "surname", "Novák");
        ContainerTestSupport.with(full, "additionalDegree", "Ph.D.");
        ContainerTestSupport.with(full, "personalId", "7001");
        WatchdogPerson surnameOnly = ContainerTestSupport.with(new WatchdogPerson(), "surname", "Dvořák");

        // Both persons are unsaved, and the description is set on the objects passed in.
        bean.generateDescriptionForWatchdogEntity(full);
        bean.generateDescriptionForWatchdogEntity(surnameOnly);

        // A full person reads degree, forename, surname, then ", " before the additional degree
        // and before the personal id part. A surname alone gets no leading or trailing separator.
        assertEquals("Ing. Jan Novák, Ph.D., zkrácené rč 7001", full.getPartnerDescription());
        assertEquals("Dvořák", surnameOnly.getPartnerDescription());
    }

    @Test
    public void ownershipRemovalNamesCertificateTerritoryShareAndLegalRelation() throws Exception {
        PartnerChangeOwnership change = new PartnerChangeOwnership();
        ContainerTestSupport.with(change, "changeType", "DEL");
        ContainerTestSupport.with(change, "ownershipCertificateNumber", "1234");
        ContainerTestSupport.with(change, "cadastreTerritory", "610186");
        ContainerTestSupport.with(change, "ownershipShare", "1/2");
        ContainerTestSupport.with(change, "cadastreLegalRelType", "32");

        bean.generateDescriptionForWatchdogEntity(change);

        // DEL becomes the removal prefix with the certificate number. The territory code is
        // followed by its name in parentheses, then the share, then the name of legal relation
        // type 32, all joined by ", ".
        assertEquals("Výmaz z LV 1234, 610186 (Brno), 1/2, Zástavní právo smluvní", field(change, "changeDescription"));
    }

    @Test
    public void buildingIsNamedByItsTypeNumberUsageAndCityPartWithItsCity() throws Exception {
        WatchdogBuilding building = new WatchdogBuilding();
        ContainerTestSupport.with(building, "cadastreBuildingType", "1");
        ContainerTestSupport.with(building, "cadastreBuildingNumber", "12");
        ContainerTestSupport.with(building, "cadastreBuildingUsage", "7");
        ContainerTestSupport.with(building, "cadastreCityPart", "411655");

        bean.generateDescriptionForWatchdogEntity(building);

        // Building type 1 and usage 7 are rendered as words. City part code 411655 becomes its
        // name, followed by the city.
        assertEquals("Budova č.p. 12, rodinný dům, Černá Pole, Brno", building.getDescription());
    }
}
