/*
 * Builds the update for one registered client: each call takes the server's current elements
 * object and attaches only the real-time log entries whose ids this instance has not yet sent. The
 * cache of sent entries is then cut back to the ids still in the shared log.
 */
package obvatia.reportserver.callback;

import obvatia.reportserver.MainReportServer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CallbackObjectReportServer
{
	ICallbackObjectReportServerElements callbackObjectReportServerElements= null;
	private HashMap cachedLogEntries;

	public CallbackObjectReportServer()
	{
		cachedLogEntries = new HashMap();
	}

	public ICallbackObjectReportServerElements createCallbackObjectReportServerUpdate()
		  throws RemoteException
	 {
	callbackObjectReportServerElements = MainReportServer.getInstance().getCallbackObjectReportServerElements();
	callbackObjectReportServerElements.setLogs(collectChangedLogEntries(cachedLogEntries));
		
	return callbackObjectReportServerElements;
}
	
	/**
	 * Static and synchronized, so calls from all instances run one at a time on the class lock.
	 * Example: cache ids {1,2} and current log ids {2,3} return the value of entry 3 and leave the
	 * cache as {2,3}.
	 */
	protected static synchronized ArrayList collectChangedLogEntries(HashMap cachedLogEntries) {
		Vector currentLogEntries = CallbackStorage.getInstance().getRealTimeLogEntries();
		ArrayList updatedLogEntries = new ArrayList();
		HashMap currentLogEntriesHashMap = new HashMap();
		
		LogEntry logEntry;
		for (Iterator it = currentLogEntries.iterator(); it.hasNext();) {
			logEntry = (LogEntry) it.next();
			currentLogEntriesHashMap.put(logEntry.getId(), logEntry);
			if (!cachedLogEntries.containsKey(logEntry.getId())) {
				updatedLogEntries.add(logEntry.getLogEntry());
				cachedLogEntries.put(logEntry.getId(), logEntry);
			}
		}
		
		cleanUpCache(cachedLogEntries, currentLogEntriesHashMap);
		
		return updatedLogEntries;
	}
	
	private static void cleanUpCache(HashMap cachedEntries, HashMap currentEntries) {
		Iterator it = cachedEntries.keySet().iterator();
		Long index;
		// Keys are gathered first and removed in a second pass, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException.
		ArrayList markForCleanupEntries = new ArrayList();
		while (it.hasNext()) {
			index = (Long) it.next();
			if (!currentEntries.containsKey(index)) {
				markForCleanupEntries.add(index);
			}
		}
		
		it = markForCleanupEntries.iterator();
		while (it.hasNext()) {
			index = (Long) it.next();
			cachedEntries.remove(index);
		}
	}
}
