/*
 * Relays log lines written by database procedures during a batch call into the application's SLF4J
 * logger. beforeCall turns on the session's dbms_output buffer, tags the session with a random
 * guid as client info, and starts a timer that asks LogReader for new rows for that guid.
 * afterCall reads whatever is left, from LogReader or from the dbms_output buffer, then stops the
 * timer and closes the statements. Both paths feed processLogEntries, which parses each line
 * against three patterns and logs it with the calling thread's name. DML error lines also go to
 * the optional item-processing log manager.
 */
package cz.talberia.colmanejb.batch.logging;

import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;

import hu.appello.webdp.util.ApplicationProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.slf4j.Logger;

public class DbLogProcessor {
	/**
	 * The group layout is shared by all three patterns: 1 is the date (four digits, dot, two, dot,
	 * two), 2 is the time with milliseconds, 3 is the text inside PROC[...], 4 is the level word
	 * and 5 is the rest. Group 5 here accepts anything, so this pattern also matches STATE and DML
	 * error lines, which is why processLogEntries tries it last.
	 */
	public static Pattern DB_LOG_PATTERN_STD = Pattern.compile("([0-9][0-9][0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9])[ ]+([0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]):[ ]+PROC\\[([^\\]]*)\\][ ]+:[ ]+([^ ]+)[ ]+:[ ]+(.*)");
	/**
	 * Group 5 is the fourth comma-separated field inside STATE[...], e.g. STATE[a,b,c, done] gives
	 * done; the first three fields are dropped.
	 */
	public static Pattern DB_LOG_PATTERN_STATE = Pattern.compile("([0-9][0-9][0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9])[ ]+([0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]):[ ]+PROC\\[([^\\]]*)\\][ ]+:[ ]+([^ ]+)[ ]+:[ ]+STATE\\[[^,]*,[^,]*,[^,]*,[ ]*([^]]*)]");
	/**
	 * After the shared four groups, 5 is ERRMSG, 6 OPER_DESC, 7 OPER and 8 ROW; any text may sit
	 * between "- DML error" and ERRMSG.
	 */
	public static Pattern DB_LOG_PATTERN_DML_ERROR = Pattern.compile("([0-9][0-9][0-9][0-9]\\.[0-9][0-9]\\.[0-9][0-9])[ ]+([0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]):[ ]+PROC\\[([^\\]]*)\\][ ]+:[ ]+([^ ]+)[ ]+:[ ]+- DML error.*ERRMSG\\[([^\\]]*)\\][ ]+OPER_DESC\\[([^\\]]*)\\][ ]+OPER\\[([^\\]]*)\\][ ]+ROW\\[([^\\]]*)\\]");
	
	protected Connection connection;
	protected Logger logger;
	protected DbmsOutput dbmsOutput;
	
	protected CSBatchItemsProcessingLogManager batchItemsProcessingLogManager;
	private static String LOG_POLLING_FREQUENCY_PARAM = "logPollingFrequency"; // in seconds
	private static final long DEFAULT_LOG_POLLING_FREQUENCY = 30; // in seconds
	protected Timer logPollingtimer;

	protected LogReader logReader;
	/**
	 * Created once per instance and used both as the session's client info in beforeCall and as
	 * the filter in every LogReader.getLines call.
	 */
	protected UUID guid = UUID.randomUUID();

	/**
	 * Without an item-processing log manager, DML errors are only written to the logger.
	 */
	public DbLogProcessor(Connection connection, Session mainSession, Logger logger) {
		this(connection, mainSession, logger, null);
	}

	/**
	 * Prepares the dbms_output statements on the given connection; an SQLException from that is
	 * rethrown unchecked.
	 */
	public DbLogProcessor(Connection connection, Session mainSession, Logger logger, CSBatchItemsProcessingLogManager batchItemsProcessingLogManager) {
		this.logger = logger;
		this.batchItemsProcessingLogManager = batchItemsProcessingLogManager;

		try {
			this.dbmsOutput = new DbmsOutput(connection);
			this.logReader = new LogReader(mainSession);
		} catch (SQLException err) {
			throw new RuntimeException(err);
		}
	}

	private void startLogPolling() {
		// Captured on the caller's thread because the task runs on the timer's own thread, and
		// every relayed line is prefixed with the caller's name.
		final String originalThreadName = Thread.currentThread().getName();
		
		TimerTask logPollingTask = new TimerTask() {
			public void run() {
				try {
					List<String> lines = logReader.getLines(guid);
					if (!lines.isEmpty())
						processLogEntries(lines, originalThreadName);
				} catch (Exception err) {
					logger.warn("Error occured during log poll processing in DbLogProcessor", err);
					// A failure stops further polling; afterCall still reads the remaining rows or
					// the dbms_output buffer.
					cancelLogPolling();
				}
			}
		};

		logPollingtimer = new Timer("logPolling");
		// The property is in seconds: unset keeps 30, a value such as "10" gives a 10000 ms
		// period, and an unparsable value is logged and also keeps 30.
		long intevalPeriod = DEFAULT_LOG_POLLING_FREQUENCY;
		try {
			String freq = ApplicationProperties.getPrefixedProperty("batch", LOG_POLLING_FREQUENCY_PARAM);
			if (freq != null)
				intevalPeriod = Long.parseLong(freq);
		} catch (Exception err) {
			logger.info("Failed to read the log polling parameter.", err);
		}
		// The first poll runs at once, then at a fixed rate; a Timer built this way is not a
		// daemon, so its thread lives until cancelLogPolling.
		logPollingtimer.scheduleAtFixedRate(logPollingTask, 0, intevalPeriod * 1000);
	}
	
	/**
	 * Paired with afterCall: this starts the timer thread, and afterCall is where it is cancelled
	 * and the statements closed.
	 */
	public void beforeCall() {
		try {
			this.dbmsOutput.enableUnlimited();
			this.dbmsOutput.setClientInfo(guid);
			startLogPolling();
		} catch (SQLException err) {
			throw new RuntimeException(err);
		}

	}
	
	/**
	 * Synchronized so that batches from the timer thread and from afterCall are not interleaved.
	 * Patterns are tried as STATE, then DML error, then the general one, each only if no earlier
	 * one matched; a line matching none is dropped.
	 */
	private synchronized void processLogEntries(List<String> lines, String originalThreadName) {
		for (String line : lines) {
			String date = null;
			String time = null;
			String proc = null;
			String level = null;
			String message = null;
			String finalMessage = null;

			{
				Matcher m = DB_LOG_PATTERN_STATE.matcher(line);
				if (m.matches()) {
					date = m.group(1);
					time = m.group(2);
					proc = m.group(3);
					level = m.group(4);
					message = m.group(5);

					finalMessage = "DB (proc: " + proc + ", time: " + date + " " + time + "): " + message;
				}

			}

			// DML error reported by a database procedure
			if (finalMessage == null) {
				Matcher m = DB_LOG_PATTERN_DML_ERROR.matcher(line);
				if (m.matches()) {
					date = m.group(1);
					time = m.group(2);
					proc = m.group(3);
					level = m.group(4);
					message = m.group(5);
					String objectName = m.group(6);
					String operationName = m.group(7);
					String objectContent = m.group(8);

					finalMessage = "DB (proc: " + proc + ", time: " + date + " " + time + "): " + message + ", entity: " + objectName + ", entityContent: " + objectContent;

					if (batchItemsProcessingLogManager != null) {
						// The entry uses ROW as item content, ERRMSG as message and OPER_DESC as
						// object name.
						batchItemsProcessingLogManager.makeLogEntry(objectContent, CSBatchExecutionLogManager.BatchJobExitCode.NON_CRITICAL_ERROR, message, null, objectName);
					}
				}
			}

			// any other standard log line
			if (finalMessage == null) {
				Matcher m = DB_LOG_PATTERN_STD.matcher(line);
				if (m.matches()) {
					date = m.group(1);
					time = m.group(2);
					proc = m.group(3);
					level = m.group(4);
					message = m.group(5);

					finalMessage = "DB (proc: " + proc + ", time: " + date + " " + time + "): " + message;
				}
			}

			// Uppercased so that, e.g., warning and Warning both reach logger.warn.
			if (level != null)
				level = level.toUpperCase();

			if (finalMessage != null) {
				String finalMessageLog = String.format("[%s] %s", originalThreadName, finalMessage);
				// Only DEBUG, INFO, WARNING and ERROR are written; a matched line with any other
				// level, such as WARN, is silently dropped. level is non-null here because every
				// pattern sets it together with finalMessage.
				if (level.equals("DEBUG")) 
					logger.debug(finalMessageLog);
				else if (level.equals("INFO")) 
					logger.info(finalMessageLog);
				else if (level.equals("WARNING")) 
					logger.warn(finalMessageLog);
				else if (level.equals("ERROR")) 
					logger.error(finalMessageLog);
			}
		}
	}

	private void cancelLogPolling(){
		// Does nothing before startLogPolling has created the timer; Timer.cancel may be called
		// more than once.
		if (logPollingtimer != null) {
			logPollingtimer.cancel();
			logger.debug("Log polling stopped.");
		}
	}
	
	/**
	 * If polling ever found rows, the timer is stopped first and a last read fetches rows after
	 * the last poll. Otherwise the dbms_output buffer is drained. Errors are logged, not rethrown,
	 * and the timer is always cancelled and the DbmsOutput statements closed.
	 */
	public synchronized void afterCall() {
		boolean logPollingCanceled = false;
		String originalThreadName = Thread.currentThread().getName();
		try {
			List<String> lines;
			// The final read resumes after the last id the timer saw, so rows already relayed are
			// not repeated; cancelling first stops the timer from polling afterwards.
			if(this.logReader.hasPolledLog()) { // use the new polling reading method
				// cancel the timer
				cancelLogPolling();
				logPollingCanceled = true;
				lines = logReader.getLines(guid);
			} else
				lines = dbmsOutput.getLines(); // use the old reading method
			
			if (lines != null && !lines.isEmpty())
				processLogEntries(lines, originalThreadName);
			
			// Turns dbms_output off for this session once its buffer is no longer read.
			this.dbmsOutput.disable();
		} catch (Exception err) {
			this.logger.error("Error occured during processing DbLogProcessor.afterCall()", err);
		} finally {
			if(!logPollingCanceled)
				cancelLogPolling();
			try {
				this.dbmsOutput.close();
			} catch (SQLException err) {
				this.logger.error("Error occured during closing DbmsOutput in DbLogProcessor.afterCall()", err);
			}
		}
	}
}
