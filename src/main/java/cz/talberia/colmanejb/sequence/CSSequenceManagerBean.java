/*
 * Draws the next value from a database sequence with a NEXTVAL … FROM DUAL native query and turns
 * it into a short interface message number. The one-argument method checks the sequence name
 * against a pattern before putting it into the SQL text. The no-argument method fixes the sequence
 * name. seqNextInterfaceMessageValue calls that method with the query-rewriting controller
 * switched off, then cuts the value down to five digits behind a configured prefix, or to six
 * digits when there is no prefix.
 */
package cz.talberia.colmanejb.sequence;

import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.QueryRewritingHistoryInterceptorController;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.annotation.CustomEJBLookup;

import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@CustomEJBLookup(ejbModule = "cscollateral-ejb")
public class CSSequenceManagerBean implements CSSequenceManager {

    // sequence names cannot be bound as query parameters, so only plain (optionally schema-qualified) identifiers are accepted
    private static final Pattern SEQUENCE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_$#.]+");

    @EJB
    private CrudManager crudManager;

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager entityManager;


    public Long seqNextValue() {
        return seqNextValue("INTERFACE_MESSAGES_SEQ");
    }

    @Override
    public Long seqNextValue(String sequenceName) {
        if (sequenceName == null || !SEQUENCE_NAME_PATTERN.matcher(sequenceName).matches()) {
            throw new IllegalArgumentException("Invalid sequence name: " + sequenceName);
        }
        // The first row of the result holds the sequence value; an empty result list would make
        // get(0) throw.
        Object objectValue = crudManager.runSQLQuery("SELECT " + sequenceName + ".NEXTVAL FROM DUAL", new Object[0]).get(0);
        // Going through toString lets the value be parsed whatever numeric class the query
        // returns, as long as its text is a plain integer.
        return Long.parseLong(objectValue.toString());
    }

    @Override
    public String seqNextInterfaceMessageValue() {
        // Switched off only around the sequence call; the finally block re-enables it, so a
        // failing query cannot leave it disabled.
        QueryRewritingHistoryInterceptorController.disable();
        Long nextSeqValue;
        try {
            nextSeqValue = seqNextValue();
        } finally {
            QueryRewritingHistoryInterceptorController.enable();
        }

        String envServiceMessageDigit = ApplicationProperties.getProperty("env_servicemessage_digit");
        if (envServiceMessageDigit != null && envServiceMessageDigit.trim().length() != 0) {
            envServiceMessageDigit = envServiceMessageDigit.trim();
            // Example: prefix "7" and value 1234567 give 1234567 % 100000 = 34567, so the result
            // is "734567".
            return envServiceMessageDigit + String.format("%05d", nextSeqValue % 100000);

        } else {
            // Example: 1234567 % 1000000 = 234567 gives "234567", and 42 is padded to "000042".
            return String.format("%06d", nextSeqValue % 1000000);
        }

    }
}
