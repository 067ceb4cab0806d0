/*
 * Lists database statements holding many open cursors per session, writing each to the debug log
 * and ExceptionHandler's log; each run borrows a MainReportServer connection and returns it when
 * done.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenCursorsReportServerInspector {
  private static OpenCursorsReportServerInspector thisObj;

  /**
   * The logger.
   */
  private final Logger logger = LogManager.getLogger();

  /**
   * Default constructor.
   */
  public OpenCursorsReportServerInspector() {
  }

  public static OpenCursorsReportServerInspector getInstance() {
    // Created on first call; later calls return the same object.
    if (thisObj == null) {
      thisObj = new OpenCursorsReportServerInspector();
    }
    return thisObj;
  }

  /**
   * Retrieve information related to open cursors in DB.
   */
  public void retrieveOpenCursors() {
    Connection conn = MainReportServer.getInstance().getDatabaseConnection(false, null);
    if (conn == null) {
      return;
    }
    // Oracle session and open-cursor views are joined per session, keeping SQL text open more than
    // twice in one session, sorted by user name then by count, highest first.
    String sql = " select count(S.SQL_TEXT), " +
        "       SE.MACHINE, " +
        "        S.SQL_ID, " +
        "        SE.USERNAME, " +
        "       S.SQL_TEXT, " +
        "       SE.SID, " +
        "       SE.SERIAL#" +
        "   from GV$OPEN_CURSOR S, GV$SESSION SE " +
        "  where S.SID = SE.SID " +
        " group by S.SQL_TEXT, S.SQL_ID, SE.USERNAME, SE.SID, SE.SERIAL#, SE.MACHINE " +
        " having count(S.SQL_TEXT) > 2 " +
        " order by 4, 1 desc ";
    logger.debug("======retrieveOpenCursors=======");
    // Statement and result set close automatically; the connection is returned in the finally
    // block even on failure.
    try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
      String msg = null;
      while (rs.next()) {
        msg = "SQL Count: " + rs.getString(1) + "\n" +
            "SQL_TEXT: " + rs.getString(5) + "\n" +
            "MACHINE: " + rs.getString(2) + "\n" +
            "USERNAME: " + rs.getString(4) + "\n" +
            "SQL_ID: " + rs.getString(3) + "\n";
        logger.debug(msg);
        ExceptionHandler.addToLog(msg);
      }
    } catch (Exception ex) {
      // Failures are only logged, so callers never see an exception.
      logger.debug("Cannot retrieve opened cursors from DB: " + ex.getMessage());
    } finally {
      MainReportServer.getInstance().closeDatabaseConnection(conn);
    }
  }


}
