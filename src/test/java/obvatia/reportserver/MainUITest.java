/*
 * Starts the console in this JVM against a server started by TestServer, then finds its window and
 * text area through AWT and polls them. MainUINoServerTest reuses frame, text and find.
 */
package obvatia.reportserver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * The console as a user starts it, against a running server (needs a display: xvfb-run).
 */
class MainUITest {

  @Test
  void consoleShowsTheDatabaseAndTheServersMessages() throws Exception {
    TestServer server = TestServer.start("");
    MainUI.main(new String[] {"-Install", server.install.toString()});
    FrameReportServer frame = frame();

    // The title ends with the RMI port and the database SID and user once the console is
    // connected.
    TestServer.waitFor(() -> frame.getTitle().endsWith(":" + server.rmiPort + " - ABS/sa"), frame.getTitle());
    server.get("report=Invoice.rpt&cmd=get_pg&page=1&workstation=CONSOLE");
    TestServer.waitFor(() -> text(frame).contains("User: CONSOLE; Report : /STANDARD/Invoice.rpt; Action: View."),
        text(frame));
  }

  static FrameReportServer frame() throws InterruptedException {
    TestServer.waitFor(() -> find(Frame.getFrames(), FrameReportServer.class) != null, "no console window");
    return find(Frame.getFrames(), FrameReportServer.class);
  }

  static String text(Container frame) {
    return find(frame.getComponents(), JTextArea.class).getText();
  }

  static <T> T find(Component[] components, Class<T> type) {
    for (Component component : components) {
      // A match counts only while it is showing; a hidden component is not returned, but its
      // children are still searched, depth first.
      if (type.isInstance(component) && component.isShowing()) {
        return type.cast(component);
      }
      T inner = component instanceof Container ? find(((Container) component).getComponents(), type) : null;
      if (inner != null) {
        return inner;
      }
    }
    return null;
  }
}
