package obvatia.reportserver.callback;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Hands the console what happened on the report server since its last call.
 */
public interface ICallbackManager extends Remote
{
	/** The news for that console; null when the identifier is not registered yet. */
	ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) throws RemoteException;

	/** Registers a console under that identifier. */
	void addCallbackObjectReportServer(String identifier) throws RemoteException;
}
