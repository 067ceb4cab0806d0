/*
 * Keeps one remotely exported registry that maps a client identifier to its own
 * CallbackObjectReportServer. A caller registers an identifier once and then asks for updates by
 * that same identifier.
 */
package obvatia.reportserver.callback;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallbackManager extends UnicastRemoteObject implements ICallbackManager
{
	private static CallbackManager instance					 = null;
	/**
	 * A second registration with the same identifier replaces the entry, and with it that client's
	 * record of log entries already sent.
	 */
	private  Map callbackObjectsReportServer  = Collections.synchronizedMap(new HashMap());

	private CallbackManager() throws RemoteException
	{}

	public static CallbackManager getInstance() throws RemoteException
	{
		if (instance == null)
		{
			instance = new CallbackManager();

		}
		return instance;
	}

  public ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier ) throws RemoteException
   {
	   CallbackObjectReportServer storedCallbackObjectReportServer = (CallbackObjectReportServer)callbackObjectsReportServer.get(identifier);

	 if (storedCallbackObjectReportServer!=null)
	 {
		return storedCallbackObjectReportServer.createCallbackObjectReportServerUpdate();
	 }

	 // An unregistered identifier gets null rather than an exception, and callers take that as the
	 // cue to register.
	 return null;
   }

  public void addCallbackObjectReportServer(String identifier) throws RemoteException
   {
	CallbackObjectReportServer callbackObjectReportServer = new CallbackObjectReportServer();
	  callbackObjectsReportServer.put(identifier, callbackObjectReportServer);

   }
}
