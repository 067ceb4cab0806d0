package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.dal.AbsConnectionHelper;
import obvatia.dal.ConnectionPoolUtils;
import obvatia.dal.IAbsConnectionHelper;
import obvatia.reportserver.callback.CallbackManager;
import obvatia.reportserver.callback.CallbackObjectReportServerElements;
import obvatia.reportserver.callback.ICallbackManager;
import obvatia.reportserver.callback.ICallbackObjectReportServerElements;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import com.inet.config.ConfigurationManager;
import com.inet.report.RequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * The report server: settings, database connections, the RMI manager for the console
 * and the i-net request listener that serves the reports.
 */
public class MainReportServer implements IReportServerMgr {

  private static final Logger logger = LogManager.getLogger();

  public static final String REPORT_SERVER_MANAGER = "ReportServerManager";
  /** Base name of the bundles that translate report labels (ReportLabels_de.properties, ...). */
  private static final String REPORT_LABELS = "ReportLabels";
  private static final int STATE_STARTING = 1;
  static final int STATE_RUNNING = 2;
  private static final int STATE_NO_DATABASE = 3;

  private static MainReportServer instance;
  private static boolean debugMode;
  private static boolean noRevision;
  private static boolean startedWithGUI;

  private ProxyReportServerUI reportServerUI = new ProxyReportServerUI(null);
  private IAbsConnectionHelper helper;
  private RequestListener requestListener;
  private LicenseInfo licenseInfo;
  private boolean dbConnectionEstablished;
  private String dbSID;
  private int serverState = STATE_STARTING;

  private MainReportServer() {
  }

  public static synchronized MainReportServer getInstance() {
    if (instance == null) {
      instance = new MainReportServer();
    }
    return instance;
  }

  /**
   * Reads the start arguments (-Install, -version, -debug, -norevision, -GUI) and opens the error log.
   */
  public static void readArgsAndInitLog(String[] args) throws Exception {
    String installFolder = null;
    for (int arg = 0; args != null && arg < args.length; arg++) {
      String name = args[arg];
      boolean hasValue = arg + 1 < args.length;
      if ("-Install".equalsIgnoreCase(name) || "/Install".equalsIgnoreCase(name)
          || "-I".equalsIgnoreCase(name) || "/I".equalsIgnoreCase(name)) {
        installFolder = hasValue ? args[++arg] : null;
      } else if ("-version".equalsIgnoreCase(name) && hasValue) {
        Version.getInstance().setVersionManualArgument(args[++arg]);
      } else if ("-debug".equalsIgnoreCase(name)) {
        debugMode = true;
      } else if ("-norevision".equalsIgnoreCase(name)) {
        noRevision = true;
      } else if ("-GUI".equalsIgnoreCase(name)) {
        startedWithGUI = true;
      }
    }
    ABSFolders folders = ABSFolders.getInstance();
    folders.initFolderSettings();
    if (installFolder != null) {
      folders.initFolderSettings(installFolder);
    }
    ExceptionHandler.setDebugWorkingMode(debugMode);
    ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerErrorLog");
  }

  /**
   * Configures log4j from config/log4j2.xml; its rolling files go to the logs folder.
   */
  public static void initLoggerContext() {
    System.setProperty("reportserver.logs", ABSFolders.getInstance().getLogFolderNEW());
    File config = new File(ABSFolders.getInstance().getConfigFolder() + "log4j2.xml");
    if (config.isFile()) {
      ((LoggerContext) LogManager.getContext(false)).setConfigLocation(config.toURI());
    }
  }

  /**
   * Starts the report server: settings, database, the RMI manager, the request listener and the timers.
   *
   * @param args the start arguments
   * @param ui   the console shown in the same process, or null
   */
  public static void mainFunction(String[] args, IReportServerUI ui) {
    MainReportServer server = getInstance();
    server.reportServerUI = new ProxyReportServerUI(ui);
    try {
      server.loadProperties();
      server.loadINETProperties();
      server.helper = new AbsConnectionHelper(server.getStringPropertyValue("DBUrl"),
          server.getStringPropertyValue("DBUser"), server.getStringPropertyValue("DBPassword"),
          server.getPropertyValue("DBMaxNumberofSessions"));
      server.isDBConnectionEstablished(true);

      // the console reaches the manager and its callback objects at the configured host
      System.setProperty("java.rmi.server.hostname", server.getHostNameFromPropertiesFile());
      Registry registry = LocateRegistry.createRegistry(server.getPortNumber());
      registry.rebind(REPORT_SERVER_MANAGER, UnicastRemoteObject.exportObject(server, 0));

      ABSEngineFactory factory = new ABSEngineFactory();
      factory.setReportServerUI(server.reportServerUI);
      server.requestListener = new RequestListener(new ABSPropertiesChecker(), factory);
      server.requestListener.start();

      server.checkSnmpLicense();
      if (server.isSnmpModuleEnabled()) {
        server.startTimers();
      }
      ScheduledExecutorService licenseCheck = Executors.newSingleThreadScheduledExecutor();
      licenseCheck.scheduleAtFixedRate(new ReportServerLicenseCheckTimer(), 10, 10, TimeUnit.MINUTES);

      server.serverState = server.dbConnectionEstablished ? STATE_RUNNING : STATE_NO_DATABASE;
      String message = "Report Server started: RMI " + server.getHostNameFromPropertiesFile() + ":"
          + server.getPortNumber() + ", reports on port " + server.requestListener.getPort()
          + (server.dbConnectionEstablished ? ", database " + server.dbSID : ", no database connection");
      System.out.println(message);
      logger.info(message);
      server.reportServerUI.addMessage(message);
      server.reportServerUI.showState(server.serverState);
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
      server.reportServerUI.addMessage("Report Server could not be started: " + ex.getMessage());
    }
  }

  public ProxyReportServerUI getReportServerUI() {
    return reportServerUI;
  }

  /** Re-reads ReportServer.properties. */
  public void loadProperties() {
    ReportServerPropertiesImpl.getInstance().reload();
  }

  /** Reads crystalclear.properties into the "ABS" configuration of the report engine. */
  public void loadINETProperties() throws IOException {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(ABSFolders.getInstance().getConfigFolder() + "crystalclear.properties")) {
      props.load(in);
    }
    if (props.getProperty("log.file", "").trim().isEmpty()) {
      props.setProperty("log.file", ABSFolders.getInstance().getLogFolder() + "cc.log");
    }
    ConfigurationManager.getInstance().put(4, "ABS", props);
  }

  public IAbsConnectionHelper getHelper() {
    return helper;
  }

  /**
   * A database connection from the helper, recorded in the transaction pool when tracked.
   *
   * @return the connection, or null (logged) when none can be had
   */
  public Connection getDatabaseConnection(boolean track, String report) {
    try {
      Connection conn = helper.getConnection();
      if (track) {
        ConnectionPoolUtils.add("" + conn.hashCode(), new TransactionReportServer("" + conn.hashCode(), report));
      }
      return conn;
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Cannot get a database connection: " + ex.getMessage());
      return null;
    }
  }

  public Connection getDatabaseConnection() {
    return getDatabaseConnection(true, null);
  }

  /** Removes the connection's transaction and gives the connection back. */
  public void closeDatabaseConnection(Connection conn) {
    if (conn == null) {
      return;
    }
    ConnectionPoolUtils.removeFromTransPool("" + conn.hashCode());
    try {
      helper.releaseConnection(conn);
    } catch (SQLException ex) {
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
    }
  }

  /**
   * Whether the database answers; with check, it is asked now, else the last answer is given.
   */
  public boolean isDBConnectionEstablished(boolean check) {
    if (check) {
      Connection conn = getDatabaseConnection(false, null);
      dbConnectionEstablished = conn != null;
      try {
        if (conn != null) {
          dbSID = conn.getCatalog();
        }
      } catch (SQLException ex) {
        ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
      } finally {
        closeDatabaseConnection(conn);
      }
    }
    return dbConnectionEstablished;
  }

  /** A setting of ReportServer.properties, null when unset. */
  public String getStringPropertyValue(String key) {
    return ReportServerPropertiesImpl.getInstance().getProperty(key);
  }

  /** A number setting of ReportServer.properties, 0 when unset or not a number. */
  public int getPropertyValue(String key) {
    try {
      String value = getStringPropertyValue(key);
      return value == null ? 0 : Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      ExceptionHandler.handleWithLogOnly(ex, key);
      return 0;
    }
  }

  public String getHostNameFromPropertiesFile() {
    String host = getStringPropertyValue("NSReportServerHost");
    if (host == null || host.length() == 0) {
      try {
        host = InetAddress.getLocalHost().getHostName();
      } catch (IOException ex) {
        host = "localhost";
      }
    }
    return host;
  }

  public int getPortNumber() {
    int port = getPropertyValue("NSReportServerRMIPort");
    return port > 0 ? port : 2004;
  }

  /** The version of the report server jar (its manifest), else the -version argument. */
  public static String getReportServerVersion() {
    String version = Main.class.getPackage().getImplementationVersion();
    return version != null ? version : Version.getInstance().getVersionManualArgument();
  }

  /** The base name of the report-label bundle when that language has one, else null. */
  public static String getResourceFileName(String language) {
    return MainReportServer.class.getClassLoader().getResource(REPORT_LABELS + "_" + language + ".properties") != null
        ? REPORT_LABELS : null;
  }

  public static String getResourceFileName() {
    return REPORT_LABELS;
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  public static boolean isNoRevision() {
    return noRevision;
  }

  public static boolean isStartedWithGUI() {
    return startedWithGUI;
  }

  @Override
  public int getServerState() {
    return serverState;
  }

  @Override
  public String getDBSID() {
    return dbSID;
  }

  @Override
  public String getDBUser() {
    return getStringPropertyValue("DBUser");
  }

  @Override
  public ICallbackManager getCallbackManager() throws RemoteException {
    return CallbackManager.getInstance();
  }

  /** The server's state for the console; CallbackObjectReportServer adds the new log entries. */
  public ICallbackObjectReportServerElements getCallbackObjectReportServerElements() {
    ICallbackObjectReportServerElements elements = new CallbackObjectReportServerElements();
    elements.setReportServerState(serverState);
    return elements;
  }

  /**
   * The newest licence in the ERP database (table ABS_LICENSE: ID, MODULES as a comma separated list).
   *
   * @return the licence, or null where there is none
   */
  public LicenseInfo getLatestLicense() {
    Connection conn = getDatabaseConnection(false, null);
    if (conn == null) {
      return null;
    }
    try (PreparedStatement stmt = conn.prepareStatement("select ID, MODULES from ABS_LICENSE order by ID desc");
        ResultSet rs = stmt.executeQuery()) {
      return rs.next() ? new LicenseInfo(rs.getLong(1), Arrays.asList(String.valueOf(rs.getString(2)).split("\\s*,\\s*"))) : null;
    } catch (SQLException ex) {
      logger.info("No licence found: " + ex.getMessage());
      return null;
    } finally {
      closeDatabaseConnection(conn);
    }
  }

  /** Reads the latest licence; the SNMP module is enabled only where it holds that module. */
  public void checkSnmpLicense() {
    licenseInfo = getLatestLicense();
    if (!isSnmpModuleEnabled()) {
      logger.info("The licence holds no SNMP module: the monitoring timers stay off.");
    }
  }

  public boolean isSnmpModuleEnabled() {
    return licenseInfo != null && licenseInfo.hasModule(LicenseInfo.MODULE_SNMP);
  }

  /** Starts the monitoring of memory, open cursors, settings changes and transactions in use. */
  public void startTimers() {
    new MemoryReportServerInspector().startMonitoring();
    new PropertiesChangeReportServerInspector().startMonitoring();
    new TransactionsInUseInspector().startMonitoring();
    ScheduledExecutorService openCursors = Executors.newSingleThreadScheduledExecutor();
    openCursors.scheduleAtFixedRate(OpenCursorsReportServerInspector.getInstance()::retrieveOpenCursors, 60, 60,
        TimeUnit.SECONDS);
  }
}
