/*
 * Calls importPersonOverview on an empty overview while standard output is redirected into a byte
 * buffer. It expects exactly the word IMPORT to have been printed.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colmanapi.partner.PersonOverviewManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PersonOverviewManagerBeanTest {

    @Test
    public void importWritesImportToStandardOutput() throws Exception {
        PersonOverviewManager bean = ContainerTestSupport.lookup("PersonOverviewManagerBean", PersonOverviewManager.class);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so anything printed is in the buffer before it is read below.
        System.setOut(new PrintStream(captured, true));
        try {
            bean.importPersonOverview(new PersonOverview());
        } finally {
            // Restored in finally, so a failing import does not leave the JVM's standard output
            // pointing at the buffer for later tests.
            System.setOut(out);
        }
        // trim drops surrounding whitespace such as a trailing line separator before the exact
        // comparison.
        assertEquals("IMPORT", captured.toString().trim());
    }
}
