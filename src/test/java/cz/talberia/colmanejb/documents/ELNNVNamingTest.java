/*
 * Runs ELNNVManagerBean's recalculations on two unsaved proposals while acting as the system: file
 * name, file number, main deed name and internal-document mime type. One proposal has a main deed
 * and the other does not. The assertions show how the prefix and agreement number combine into the
 * file name, and how the loan contract number enters the deed name.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.documents.Deed;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/**
 * The names and numbers of an electronic cadastre proposal: seeded rules CalculateELNNVFilenameRule,
 * CalculateELNNVFileNumberRule, CalculateDeedNameRule and FileMimeTypeRule.
 */
public class ELNNVNamingTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Both proposals share evidence number 4711 and prefix R20P; only the agreement number and the
     * presence of a main deed differ.
     */
    private static ELNNV proposal(String agreementNumber, boolean withMainDeed) {
        ELNNV elnnv = new ELNNV();
        elnnv.setAgreementNumber(agreementNumber);
        elnnv.setEvidenceNumber("4711");
        elnnv.setPrnPrintoutNumberPrefix("R20P");
        if (withMainDeed) {
            Deed deed = new Deed();
            // The deed's main flag is set through the field helper.
            ContainerTestSupport.with(deed, "main", true);
            elnnv.getDeeds().add(deed);
        }
        InternalDocument printout = new InternalDocument();
        // The printout's file name ends in .xml, and the mime type asserted later is
        // application/xml.
        printout.setFilename("proposal-" + agreementNumber + ".xml");
        elnnv.setInternalDocument(printout);
        return elnnv;
    }

    @Test
    public void theProposalIsNamedAndNumberedByItsAgreementAndItsMainDeedByTheLoanContract() throws Exception {
        ELNNVManager bean = ContainerTestSupport.lookup("ELNNVManagerBean", ELNNVManager.class);
        ELNNV first = proposal("R20-AGR-7", true);
        ELNNV second = proposal("R20-AGR-8", false);

        for (ELNNV elnnv : new ELNNV[] {first, second}) {
            // Each recalculation receives true and acts on the given instance, whose fields are
            // read afterwards.
            bean.recalculateELNNVFilename(elnnv, true);
            bean.recalculateELNNVFileNumber(elnnv, true);
            bean.recalculateMainDeedName(elnnv, "LC-55", true);
            bean.generateFileMimeTypeRuleForInternalDocument(elnnv, true);
        }

        // The file name joins ELNNV, the prefix R20P and the agreement number with underscores;
        // evidence number 4711 does not appear in it.
        assertEquals("ELNNV_R20P_R20-AGR-7", first.getElnnvFileName());
        assertEquals("R20-AGR-7", first.getFileNumber());
        Deed deed = first.getDeeds().iterator().next();
        // The deed name puts agreement number R20-AGR-7 and loan contract LC-55 into a Czech
        // sentence, and the deed's file number equals the agreement number.
        assertEquals("Zástavní smlouva č. R20-AGR-7 k úvěrové smlouvě č. LC-55", deed.getName());
        assertEquals("R20-AGR-7", deed.getFileNumber());
        assertEquals("application/xml", first.getInternalDocument().getMimeType());
        assertEquals("ELNNV_R20P_R20-AGR-8", second.getElnnvFileName());
        // Without a main deed, getMainDeed returns null.
        assertNull(bean.getMainDeed(second));
    }
}
