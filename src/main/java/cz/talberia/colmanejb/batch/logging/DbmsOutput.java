/*
 * Wraps four prepared PL/SQL calls on one JDBC connection for Oracle's dbms_output and
 * dbms_application_info packages: turning the output buffer on and off, tagging the session's
 * client info, and draining buffered lines. Statements are prepared once in the constructor,
 * reused by each call, and released only by close.
 */
package cz.talberia.colmanejb.batch.logging;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbmsOutput {
	private static final Logger logger = LoggerFactory.getLogger(DbmsOutput.class);

    private CallableStatement enableStmt;
    private CallableStatement disableStmt;
    private CallableStatement showStmt;
    private CallableStatement setClientInfoStmt;

    public DbmsOutput( Connection conn ) throws SQLException {
        this.enableStmt  = conn.prepareCall(  "begin dbms_output.enable(:1); end;" );
        this.disableStmt = conn.prepareCall(  "begin dbms_output.disable; end;"    );
        this.setClientInfoStmt = conn.prepareCall(  "begin dbms_application_info.set_client_info(:1); end;"    );
        // Parameters bind by position: 1 is maxSize, 2 is done and 3 is buffer. Each run reads
        // lines into a CLOB, adding a newline after each, until the CLOB exceeds maxSize or
        // get_line reports done = 1.
        this.showStmt    = conn.prepareCall(
        		  "declare"
        		+ "     l_line varchar2(32767); \n"
        		+ "    l_done number; \n"
        		+ "    l_buffer clob; \n"
        		+ "begin \n"
        		+ "  loop \n"
        		+ "    exit when length(l_buffer) > :maxSize or l_done = 1; \n"
        		+ "    dbms_output.get_line( l_line, l_done ); \n"
        		+ "    l_buffer := l_buffer || l_line || chr(10); \n"
        		+ "  end loop; \n"
        		+ " :done := l_done; \n"
        		+ " :buffer := l_buffer; \n"
        		+ "end;" 
        );
    }

    public void enable(int size) throws SQLException {
        enableStmt.setInt(1,size);
        enableStmt.executeUpdate();
    }
    
    public void enableUnlimited() throws SQLException {
        // A null size asks dbms_output for an unbounded buffer.
        enableStmt.setNull(1, Types.INTEGER);
        enableStmt.executeUpdate();
    }
    
    public void setClientInfo(UUID guid) throws SQLException {
        setClientInfoStmt.setString(1,guid.toString());
        setClientInfoStmt.executeUpdate();
    }
    
    public void disable() throws SQLException {
        disableStmt.executeUpdate();
    }


    /**
     * Runs the block with a 32000-character limit until it reports done = 1, so a buffer of about
     * 70000 characters takes three round trips. Each chunk is split on CR or LF and appended in
     * order.
     */
    public synchronized  List<String> getLines() throws SQLException {
        int done = 0;
        showStmt.registerOutParameter(2, Types.INTEGER);
        showStmt.registerOutParameter(3, Types.CLOB);
        List<String> lines = new LinkedList<String>();
        do {
            showStmt.setInt(1, 32000);
            showStmt.executeUpdate();
            String line = showStmt.getString( 3 );
            List<String> lineDelimited = Arrays.asList(line.split("[\n\r]"));
            lines.addAll(lineDelimited);
        } while ( ( done = showStmt.getInt(2) ) != 1 );
        return lines;
    }

    /**
     * After this the instance cannot run any call again; a new instance is needed for the next
     * database call.
     */
    public void close() throws SQLException {
        enableStmt.close();
        disableStmt.close();
        showStmt.close();
        setClientInfoStmt.close();
    }

}
