package obvatia.reportserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What the report server tells its console: title, messages and state.
 */
public interface IReportServerUI extends Remote {

  void setTitle(String hostName, int portNumber, String dbSID, String dbUser) throws RemoteException;

  void addMessage(String msg) throws RemoteException;

  void showState(int state) throws RemoteException;
}
