/*
 * Calls static helpers of NotificationRuleUtil: code translation through a code list, HTML links
 * to entities, and small string functions for rule templates. The container is started once before
 * any test runs.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;

public class NotificationRuleUtilTest {

    @BeforeClass
    public static void container() {
        // the rule functions look their managers up when the class loads
        ColmanContainer.get();
    }

    @Test
    public void codesAreShownInTheNotificationLanguage() throws Exception {
        // Registers code RVW in list T4NotificationCodes with its display text. A code absent from
        // the list converts to an empty string, not null.
        ContainerTestSupport.codeElement("cscollateral", "T4NotificationCodes", "RVW", "review", "Přecenění");

        assertEquals("Přecenění", NotificationRuleUtil.convertCode("RVW", "T4NotificationCodes"));
        assertEquals("", NotificationRuleUtil.convertCode("NONE", "T4NotificationCodes"));
    }

    @Test
    public void templateTextsAreBuiltFromTheEntityAndTheApplicationAddress() {
        Collateral collateral = new Collateral();
        // A collateral links by its collateral ID and shows that ID as the link text. A person
        // links through its business entity descriptor and numeric id, and the id is also the
        // text.
        collateral.setCollateralID("C-42");

        assertEquals("<a href=\"http://127.0.0.1:8080/colman/displayCollateral?collateralId=C-42\">C-42</a>",
                NotificationRuleUtil.link(collateral));
        Person person = new Person();
        person.setId(7L);
        person.setBusinessEntityDescriptorId("cscollateral/Person");
        assertEquals("<a href=\"http://127.0.0.1:8080/colman/#!public/cscollateral/Person/entity/7\">7</a>", NotificationRuleUtil.link(person));
        // In "ab@cd_ef_g" the part before @ stays first, and after @ the text before the first
        // underscore moves to the end: ab, then ef_g, then cd.
        assertEquals("ab/ef_g/cd", NotificationRuleUtil.convertEvaluationUniqueCode("ab@cd_ef_g"));
        // A length of 0 returns the string unchanged. Coalesce skips both nulls and empty strings:
        // it returns null when nothing else remains, and 5 when 5 is given.
        assertEquals("abc", NotificationRuleUtil.left("abc", 0));
        assertNull(NotificationRuleUtil.coalesce(null, ""));
        assertEquals(5, NotificationRuleUtil.coalesce(null, "", 5));
    }
}
