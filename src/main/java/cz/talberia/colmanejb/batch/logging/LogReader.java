/*
 * Fetches new log rows for one guid from the view cs_log_polling_v, remembering the highest id
 * returned so each call sees only rows after earlier ones. The first call, while lastLogId is
 * still 0, reads all rows for the guid; later calls add id > lastLogId. Each call runs on a
 * short-lived session opened from the main session's factory and closed afterwards.
 */
package cz.talberia.colmanejb.batch.logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

public class LogReader {
	private static String FIRST_LOG_READ_STMT = "select id, message from cs_log_polling_v where guid = ? order by id asc";
	private static String LOG_READ_STMT = "select id, message from cs_log_polling_v where guid = ? and id > ? order by id asc";
	/**
	 * Id of the last row read; rows come ordered by id ascending, so this is the largest id seen
	 * so far.
	 */
	private long lastLogId;
	/**
	 * Set once any call returns a row and never reset.
	 */
	private boolean foundPolledLog = false;
	private Session mainSession;

	public LogReader(Session mainSession) throws SQLException {
		super();
		this.mainSession = mainSession;
	}

	/**
	 * Synchronized because the polling timer and afterCall both call it, and both update lastLogId
	 * and foundPolledLog.
	 */
	public synchronized List<String> getLines(final UUID guid) throws SQLException {
		// Starting a new session will cause the entity cache to be empty -- this session is only used for the log entries queries
		Session logReaderSession = mainSession.getSessionFactory().openSession();
		try {
			List<String> result = logReaderSession.doReturningWork(new ReturningWork<List<String>>() {
				@Override
				public List<String> execute(Connection conn) throws SQLException {
					List<String> lines = new LinkedList<String>();
					PreparedStatement logReaderStmt = null;
					ResultSet rs = null;
					try {
						if (lastLogId == 0) {
							// read the current logs as every log has id > 0
							logReaderStmt = conn.prepareStatement(FIRST_LOG_READ_STMT);
							logReaderStmt.setString(1, guid.toString());
						} else {
							logReaderStmt = conn.prepareStatement(LOG_READ_STMT);
							logReaderStmt.setString(1, guid.toString());
							logReaderStmt.setLong(2, lastLogId);
						}
						rs = logReaderStmt.executeQuery();

						// convert ResultSet
						while (rs.next()) {
							// Overwritten per row, leaving the last, largest id as the start point
							// for the next call.
							lastLogId = rs.getLong("id");
							String logEntry = rs.getString("message");
							lines.add(logEntry);
							foundPolledLog = true;
						}
					} finally {
						if (logReaderStmt != null)
							logReaderStmt.close();
						if (rs != null)
							rs.close();
					}
					return lines;
				}
			});

			return result;
		} finally {
			logReaderSession.close();
		}
	}

	public boolean hasPolledLog() {
		return foundPolledLog;
	}
}
