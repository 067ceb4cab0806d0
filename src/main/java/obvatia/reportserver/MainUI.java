/*
 * Starts the report server console: it reads an optional install folder from the arguments, sets
 * up the working folders and error log, shows a splash screen and loads ReportServer.properties
 * from the config folder, then opens the FrameReportServer window. It then connects to the remote
 * report server manager on a background ThreadConnect, which retries until it succeeds, runs out
 * of attempts or is cancelled, and reports through connectFinished. The constructor, connect, the
 * retry thread and the callbacks share props, strLookup, delaySeconds, cancelled and
 * serverManager. The constructor must load props before connect runs, because connect clears and
 * reloads that same object.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.CallbackThread;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;
import obvatia.util.StartScreen;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainUI {

  private static String propertyFileName = "ReportServer.properties";

  /**
   * Used twice: to work out how many connection attempts fit in the Delay setting, and as the
   * pause between attempts, which is 2 * 10 sleeps of 500 ms, or 10 seconds.
   */
  private static final int SECONDS_TO_WAIT = 10;
  private static MainUI thisObj;
  private static FrameReportServer frameServer = null;
  private static Logger logger = LogManager.getLogger();
  private ResourceBundle res;
  private ABSFolders folders = new ABSFolders();
  private IReportServerMgr serverManager = null;
  private ProxyReportServerUI serverUI;

  /**
   * Volatile so that a cancel() made on another thread is seen by the retry loop; connect sets it
   * to false just before it starts the thread.
   */
  private volatile boolean cancelled = true;
  private String strLookup;
  private int delaySeconds;

  Properties props = null;


  /**
   * Starts the report server console and connects to the server.
   *
   * @param args Input parameters of programm
   */
  public MainUI(String[] args) {
    thisObj = this;
    String installFolder = null;
    StartScreen splashScreen = null;
    FileInputStream fis = null;
    try {
      @SuppressWarnings("unused")
      ReportServerPropertiesImpl reportServerProperties = ReportServerPropertiesImpl.getInstance();

      if (args != null) {
        // Only the install option is recognised and other arguments are ignored; its value is the
        // next argument, which arg++ consumes, and if the option comes last the help text is shown
        // and the program exits.
        for (int arg = 0; arg < args.length; arg++) {
          if ("-Install".equalsIgnoreCase(args[arg]) ||
              "/Install".equalsIgnoreCase(args[arg]) ||
              "-I".equalsIgnoreCase(args[arg]) ||
              "/I".equalsIgnoreCase(args[arg])) {
            if (args.length > arg + 1) {
              arg++;
              installFolder = args[arg];
            } else {
              showHelpUsage();
            }
          }
        }

      }
      // Must run before the log file name and property file path are built, since both come from
      // folders.
      initWorkingFolders(installFolder);

      ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerGUIErrorLog");

      initUI();
      splashScreen = new StartScreen();
      splashScreen.show();
      splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));

      ExceptionHandler.setParentFrame(splashScreen);

      fis = new FileInputStream(getPropertyFileName());

      props = new Properties();
      props.load(fis);


    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
      System.exit(1);
    } finally {
      try {
        if (fis != null)
          fis.close();
      } catch (IOException e) {
        logger.error("", e);
      }
    }

    try {
      // The frame receives this instance so it can call back into the console, and serverUI wraps
      // the frame for state and message updates.
      frameServer = new FrameReportServer(this, MainReportServer.getReportServerVersion());
      serverUI = new ProxyReportServerUI(frameServer);
      frameServer.setVisible(true);

      ExceptionHandler.setParentFrame(frameServer);
      splashScreen.hide();
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
      System.exit(0);
    }

    try {
      // Returns as soon as the connect thread has started; the outcome arrives later through
      // connectFinished.
      connect();

    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

  /**
   * Called on the connect thread when it finishes; on success the title is set only if the manager
   * reports STATE_RUNNING, and a port that is not a number is reported while 2004 is kept.
   */
  public void connectFinished(boolean connected) {
    if (connected) {
      serverUI.showState(6);
      try {

        if ((serverManager != null) && serverManager.getServerState() == MainReportServer.STATE_RUNNING) {
          String host = props.getProperty("NSReportServerHost", "localhost").trim();
          if (host == null || host.length() == 0) {
            host = InetAddress.getLocalHost().getHostName();
          }
          int portNumber = 2004;
          try {

            portNumber = Integer.parseInt(props.getProperty("NSReportServerRMIPort", "2004"));
          } catch (NumberFormatException ex) {
            ExceptionHandler.handle(ex);
          }
          serverUI.setTitle(host, portNumber, serverManager.getDBSID(), serverManager.getDBUser());
        }
      } catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    } else {
      serverUI.addMessage("Report Server does not respond. Check for errors.");
      serverUI.showState(5);
    }
  }

  public void connect() {

    // Rereads the property file on each call, so edits made between retries take effect; if it
    // fails, the state is marked cancelled and no thread is started.
    try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
      props.clear();
      props.load(fis);
      // Delay is read as whole seconds and defaults to 0, which means a single attempt.
      delaySeconds = Integer.parseInt(props.getProperty("Delay", "0"));
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
      cancelled = true;
      serverUI.showState(5);
      return;
    }

    strLookup = getLookupReportServer(props);
    cancelled = false;
    serverUI.showState(4);

    ThreadConnect thread = new ThreadConnect();
    thread.start();
  }

  public void cancel() {
    cancelled = true;
  }

  class ThreadConnect extends Thread {
    int maxAttempts = 1;
    boolean connected = false;

    public ThreadConnect() {
      if (delaySeconds == 0) {
        maxAttempts = 1;
      } else {
        // Example: Delay=25 gives 25 / 10 + 1 = 3 attempts, while Delay=5 gives 1.
        maxAttempts = delaySeconds / SECONDS_TO_WAIT + 1;
      }
      System.out.println("attempts to connect to server " + maxAttempts + " delaySeconds=" + delaySeconds);
    }


    public void run() {
      Calendar cal = ABSCalendar.getInstance();
      cal.add(Calendar.SECOND, delaySeconds);
      Date timeEnd = cal.getTime();
      System.out.println("");
      // Ends on success, when the attempts run out, or when the deadline of start plus
      // delaySeconds has passed and at least one attempt has been made.
      for (int attempt = 0; !connected && attempt < maxAttempts; ) {
        connected = false;
        Date timeNow = new Date();
        if (timeNow.after(timeEnd) && attempt > 0) {//if already one attempt
          break;
        }
        attempt++;
        try {
          // Looks the manager up only while serverManager is null, so a manager found earlier is
          // reused. Lookup failures are only logged, while any other exception is also shown to
          // the user.
          getReportServerManager();
          frameServer.showServerState();
          connected = true;
        } catch (NamingException | RemoteException | MalformedURLException | NotBoundException e) {
          logger.error("", e);
        } catch (Exception ex) {
          logger.error("", ex);
          ExceptionHandler.handle(ex);
        }
        // Waits only if another attempt remains, checking cancellation before and after each
        // half-second sleep.
        if (!connected && attempt < maxAttempts) {
          try {
            serverUI.addMessage("Report Server does not(yet) respond, Automatic Retry");
            for (int sec = 0; sec < 2 * SECONDS_TO_WAIT; sec++) {
              if (cancelled) {
                serverUI.addMessage("Retry cancelled");
                serverUI.showState(5);
                return;
              }
              sleep(500);
              if (cancelled) {
                serverUI.addMessage("Retry cancelled");
                serverUI.showState(5);
                return;
              }
            }
          } catch (InterruptedException ie) {
            logger.error(ie);
            Thread.currentThread().interrupt();
          } catch (RuntimeException re) {
            logger.error(re);
          }
        }
      }
      MainUI.this.connectFinished(connected);
    }
  }

  private void initializeReportServerManager() throws NotBoundException, MalformedURLException, RemoteException, NamingException {
    // Without a JNDI initial context factory set as a system property, the RMI URL from strLookup
    // is used; otherwise the name ReportServer is looked up through a default InitialContext.
    if (System.getProperty("java.naming.factory.initial") == null) {
      System.out.println("attempt to connect to " + strLookup);
      serverManager = (IReportServerMgr) Naming.lookup(strLookup);
    } else {
      System.out.println("attempt to find ReportServer via JNDI");
      javax.naming.Context ctx;
      Hashtable env = null;
      ctx = new InitialContext(env);
      serverManager = (IReportServerMgr) ctx.lookup("ReportServer");
    }
    System.out.println("serverManager=" + serverManager);
    frameServer.setServerManager(serverManager);


    // Each successful lookup starts a new callback thread, identified by the current time in
    // milliseconds.
    String callBackObjectReportServerIdentifier = "" + System.currentTimeMillis();
    CallbackThread callbackThreadReportServer = new CallbackThread(callBackObjectReportServerIdentifier, frameServer);
    callbackThreadReportServer.start();

  }


  /**
   * Sets the manager directly, so getReportServerManager then skips the lookup.
   */
  public void setReportServerManager(IReportServerMgr aReportServerManager) {
    serverManager = aReportServerManager;
    frameServer.setServerManager(serverManager);
  }

  public IReportServerMgr getReportServerManager() throws RemoteException, NamingException, NotBoundException, MalformedURLException {
    if (serverManager == null) {
      initializeReportServerManager();
    }
    return serverManager;
  }

  // UI initialization
  private void initUI() throws Exception {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
  }

  private void initWorkingFolders(String installFolder) throws Exception {
    folders.initFolderSettings();
    if (installFolder != null)
      folders.initFolderSettings(installFolder);
  }

  private String getPropertyFileName() {
    return folders.getConfigFolder() + propertyFileName;
  }

  private void showHelpUsage() {
    // The help texts come from the FrameReportServer_Res bundle; the usage is printed and shown in
    // a dialog, and the program then exits with status 0.
    if (res == null) {
      res = ResourceBundle.getBundle("FrameReportServer_Res");
    }
    String usage = res.getString("msgHelp0") +
        ": java obvatia.reportserver.Main <" + res.getString("msgHelp1") + ">\n" +
        "-i or -Install." + res.getString("msgHelp2") + " -I /k:/abss/reportserver/lib "
        + "-install " + res.getString("msgHelp3") + "\n" +
        "-h or -Help -" + res.getString("msgHelp4");
    System.out.println(usage);
    JOptionPane.showMessageDialog(null, usage);
    System.exit(0);
  }

  public static MainUI getInstance() {
    return thisObj;
  }

  public String getLookupReportServer(Properties props) {
    String host = props.getProperty("NSReportServerHost") == null ? "localhost" : props.getProperty("NSReportServerHost");
    String strLookup = "rmi://" + host + ":" + props.getProperty("NSReportServerRMIPort", "2004") + "/ReportServerManager";
    // Clears only the local parameter and leaves the caller's Properties untouched.
    props = null;
    return strLookup;
  }

  /**
   * Reads the property file again on each call and returns host:port, such as localhost:2004; read
   * errors go to the caller, and the stream is closed in finally.
   */
  public String getReportServerName() throws Exception {
    Properties props = null;
    String host = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(getPropertyFileName());
      props = new Properties();
      props.load(fis);
      host = props.getProperty("NSReportServerHost") == null ? "localhost" : props.getProperty("NSReportServerHost");
      host = host + ":" + props.getProperty("NSReportServerRMIPort", "2004");
    } finally {
      if (fis != null)
        fis.close();
      props = null;
    }
    return host;
  }

  public static void main(String[] args) {
    // Set before any other code runs, so later calls to Arrays.sort use the legacy merge sort.
    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    new MainUI(args);
  }
}
