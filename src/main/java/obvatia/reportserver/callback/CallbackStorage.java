package obvatia.reportserver.callback;

import java.util.Vector;

/**
 * The latest console messages of the report server, kept for the consoles that call back.
 */
public class CallbackStorage
{
	private static final int MAX_ENTRIES = 100;
	private static final CallbackStorage instance = new CallbackStorage();

	private final Vector<LogEntry> logEntries = new Vector<>();

	private CallbackStorage()
	{}

	public static CallbackStorage getInstance()
	{
		return instance;
	}

	/** Adds a message; only the latest 100 are kept. */
	public synchronized void addLogEntry(String logEntry)
	{
		logEntries.add(new LogEntry(logEntry));
		while (logEntries.size() > MAX_ENTRIES)
		{
			logEntries.remove(0);
		}
	}

	/** A copy of the current entries (LogEntry objects), oldest first. */
	public synchronized Vector<LogEntry> getRealTimeLogEntries()
	{
		return new Vector<>(logEntries);
	}
}
