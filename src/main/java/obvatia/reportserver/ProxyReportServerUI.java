/*
 * Wraps a remote report-server UI that may be absent, forwarding calls to it; after any
 * RemoteException the reference is dropped, so later calls do nothing and hasGUIconsole reports
 * false.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.CallbackStorage;

import java.rmi.RemoteException;

public class ProxyReportServerUI implements IReportServerUI {
    IReportServerUI reportServerUI ;

    public ProxyReportServerUI( IReportServerUI reportServerUI){
        this.reportServerUI = reportServerUI;
    }

    public void print(){
        // Prints true when no UI is attached.
        System.out.println("reportServerUI="+(reportServerUI==null));
    }

    /*
     * @see IReportServerUI#setTitle(String, int, String, String)
     */
    public void setTitle(String hostName, int portNumber, String dbSID, String dbUser) {
        if (null == reportServerUI) return;

        try {
            reportServerUI.setTitle(hostName, portNumber, dbSID, dbUser);
        }catch(RemoteException ex){
            // A failed remote call detaches the UI for good, since nothing here sets it again.
            reportServerUI = null;
        }
    }

    /*
     * @see IReportServerUI#addMessage(String)
     */
    public void addMessage(String msg) {
        // Stored before the null check, so messages are kept even with no UI attached.
        CallbackStorage.getInstance().addLogEntry(msg);

        if (null == reportServerUI) return;

        try {
            reportServerUI.addMessage(msg);
        }catch(RemoteException ex){
            reportServerUI = null;
        }
    }

    /*
     * @see IReportServerUI#showState(int)
     */
    public void showState(int state) {
        if (null == reportServerUI) return;

        try {
            reportServerUI.showState(state);
        }catch(RemoteException ex){
            reportServerUI = null;
        }
    }

    public boolean hasGUIconsole() {
        return reportServerUI != null;
    }
}
