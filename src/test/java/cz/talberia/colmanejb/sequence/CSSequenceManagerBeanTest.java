/*
 * Tests two calls of the CSSequenceManager bean, looked up once for the whole class: how interface
 * message numbers are formatted, and the refusal of a sequence name that is no identifier.
 */
package cz.talberia.colmanejb.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CSSequenceManagerBeanTest {

    private static CSSequenceManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CSSequenceManagerBean", CSSequenceManager.class);
    }

    @Test
    public void interfaceMessageNumbersFollowTheSequence() {
        // Provided nothing else draws from the sequence in between, the message number is the
        // following value modulo 1000000 in six digits: after 41 comes "000042", after 999999
        // comes "000000".
        long before = bean.seqNextValue();
        String next = bean.seqNextInterfaceMessageValue();
        assertTrue(next, next.matches("\\d{6}"));
        assertEquals((before + 1) % 1000000, Long.parseLong(next));
    }

    @Test
    public void sequenceNameThatIsNoIdentifierIsRefused() {
        try {
            bean.seqNextValue("INTERFACE_MESSAGES_SEQ.NEXTVAL FROM DUAL; --");
            fail("an SQL fragment was taken as a sequence name");
        } catch (RuntimeException e) {
            // The refusal is sought as an IllegalArgumentException in the cause chain of whatever
            // runtime exception leaves the bean.
            ContainerTestSupport.causeOf(e, IllegalArgumentException.class);
        }
    }
}
