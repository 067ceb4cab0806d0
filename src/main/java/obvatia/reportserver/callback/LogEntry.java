package obvatia.reportserver.callback;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One console message, with an id that increases from entry to entry.
 */
public class LogEntry
{
	private static final AtomicLong nextId = new AtomicLong();

	private final Long id;
	private final String logEntry;

	public LogEntry(String logEntry)
	{
		this.id = nextId.incrementAndGet();
		this.logEntry = logEntry;
	}

	public Long getId()
	{
		return id;
	}

	public String getLogEntry()
	{
		return logEntry;
	}
}
