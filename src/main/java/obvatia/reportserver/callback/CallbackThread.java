/*
 * Polls the report server for one identifier every five seconds until the thread is interrupted,
 * and hands each result to the frame. A failure is turned into a locally created elements object
 * carrying a state code: 2 when naming fails in general and 5 for the other caught failures. All
 * of those except the general naming failure also clear the UI's server manager. A null result,
 * returned on the poll that first registers the identifier, is not passed on.
 */
package obvatia.reportserver.callback;

import obvatia.reportserver.FrameReportServer;
import obvatia.reportserver.IReportServerMgr;
import obvatia.reportserver.MainUI;
import obvatia.util.ExceptionHandler;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

public class CallbackThread extends Thread
{
    private FrameReportServer frameReportServer;
    private String identifier;
    
    /**
     * Creates a new CallbackThread object.
     */
    public CallbackThread(String identifier, FrameReportServer frameReportServer)
    {
        this.identifier = identifier;
        this.frameReportServer = frameReportServer;
    }
    public void run()
    {
        // The interrupted flag is the only exit, and the handler after the sleep sets it again
        // because an interrupted sleep clears it.
        while (!Thread.currentThread().isInterrupted())
        {
            // This placeholder is what the catch blocks mark with a state. It is replaced only
            // when the remote call returns, and that result may be null.
            ICallbackObjectReportServerElements callbackObjectReportServerElements = new CallbackObjectReportServerElements();
            try
            {
                callbackObjectReportServerElements =
                    getRemoteCallbackObjectReportServerElements(identifier);
            } catch (ServiceUnavailableException sue)
            {
                // ServiceUnavailableException is a subclass of NamingException, so this handler
                // has to stay above the general one to be reached.
                MainUI.getInstance().setReportServerManager(null);
                // connection broken
                callbackObjectReportServerElements.setReportServerState(5);
                
            } catch (NamingException ne)
            {
                // server not started
                callbackObjectReportServerElements.setReportServerState(2);
        
            } catch (RemoteException e)
            {
                ExceptionHandler.addToLog(e.getMessage());
                MainUI.getInstance().setReportServerManager(null);
                callbackObjectReportServerElements.setReportServerState(5);
            } catch (NotBoundException e)
            {
                ExceptionHandler.addToLog(e.getMessage());
                MainUI.getInstance().setReportServerManager(null);
                callbackObjectReportServerElements.setReportServerState(5);
            }catch (MalformedURLException e)
            {
                ExceptionHandler.addToLog(e.getMessage());
                MainUI.getInstance().setReportServerManager(null);
                callbackObjectReportServerElements.setReportServerState(5);
            }finally{
                try
                {
                    // This runs after success and failure alike, so the frame sees either the
                    // remote update or the placeholder with its state.
                    synchronizeWithRemote(callbackObjectReportServerElements);
                   
                    Thread.sleep(5000);
                } catch (InterruptedException ie){
                    Thread.currentThread().interrupt();
                } catch (Exception e)
                {
                    ExceptionHandler.addToLog(e.getMessage());
                }                   
            }
        
        }
    }

    private ICallbackObjectReportServerElements getRemoteCallbackObjectReportServerElements(
        String identifier) throws RemoteException, NamingException, NotBoundException,
        MalformedURLException
    {
        IReportServerMgr reportServerMgr = MainUI.getInstance().getReportServerManager();
        ICallbackObjectReportServerElements callbackObjectReportServerUpdate = reportServerMgr.getCallbackManager().getCallbackObjectReportServerElements(identifier);
        
        // A null answer means the server holds no state for this identifier yet. Registering it
        // here lets the next poll, five seconds later, find it.
        if (callbackObjectReportServerUpdate == null)
        {
            reportServerMgr.getCallbackManager(). addCallbackObjectReportServer(identifier);
            
        }

        return callbackObjectReportServerUpdate;
    }

    private synchronized void synchronizeWithRemote(
        ICallbackObjectReportServerElements remoteCallbackObjectReportServer)
        throws RemoteException
    {
        if (remoteCallbackObjectReportServer == null)
        {
            return;
        }
        
        frameReportServer.processCallbackObjectsServerElements(remoteCallbackObjectReportServer);

      
    }
}
