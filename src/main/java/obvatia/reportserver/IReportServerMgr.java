package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackManager;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The report server as the console sees it over RMI ("ReportServerManager").
 * States: 1 starting, 2 running with its database, 3 running without database.
 */
public interface IReportServerMgr extends Remote {

  int getServerState() throws RemoteException;

  String getDBSID() throws RemoteException;

  String getDBUser() throws RemoteException;

  ICallbackManager getCallbackManager() throws RemoteException;
}
