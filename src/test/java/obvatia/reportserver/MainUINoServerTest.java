/*
 * Drives the console against an install whose server is never started, so every connection attempt
 * fails. A larger Delay keeps the console in its automatic retry until Cancel is clicked. Delay=0
 * is then restored and Connect is clicked, which leads to the final no-response message.
 */
package obvatia.reportserver;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * The console when no server answers: it retries per Delay, Cancel stops that, and it gives up.
 */
class MainUINoServerTest {

  @Test
  void consoleRetriesUntilCancelledAndThenGivesUp() throws Exception {
    TestServer install = TestServer.install("");
    Path settings = install.install.resolve("config").resolve("ReportServer.properties");
    // TestServer writes Delay=0; raising it to 30 keeps the retry message showing while the test
    // waits for it and clicks Cancel.
    Files.writeString(settings, Files.readString(settings).replace("Delay=0", "Delay=30"));
    MainUI.main(new String[] {"-I", install.install.toString()});
    FrameReportServer frame = MainUITest.frame();

    TestServer.waitFor(() -> MainUITest.text(frame).contains("Report Server does not(yet) respond, Automatic Retry"),
        MainUITest.text(frame));
    button(frame, "Cancel").doClick();
    TestServer.waitFor(() -> MainUITest.text(frame).contains("Retry cancelled"), MainUITest.text(frame));

    Files.writeString(settings, Files.readString(settings).replace("Delay=30", "Delay=0"));
    button(frame, "Connect").doClick();
    TestServer.waitFor(() -> MainUITest.text(frame).contains("Report Server does not respond. Check for errors."),
        MainUITest.text(frame));
  }

  private static AbstractButton button(FrameReportServer frame, String text) {
    JButton found = null;
    // Only the siblings of the first showing button are searched, so every label looked up must be
    // in that panel. With no match the method returns null, and doClick then throws a
    // NullPointerException.
    for (java.awt.Component c : ((JButton) MainUITest.find(frame.getComponents(), JButton.class)).getParent()
        .getComponents()) {
      if (c instanceof JButton && text.equals(((JButton) c).getText())) {
        found = (JButton) c;
      }
    }
    return found;
  }
}
