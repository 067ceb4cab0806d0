package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackObjectReportServerElements;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The report server console: its messages, its state, Connect and Cancel.
 */
public class FrameReportServer extends JFrame implements IReportServerUI {

  private final MainUI mainUI;
  private final String version;
  private final JTextArea messages = new JTextArea();
  private final JLabel stateLabel = new JLabel(stateText(5));
  private volatile IReportServerMgr serverManager;

  /**
   * Builds the console window (not yet visible).
   *
   * @param mainUI  receives Connect and Cancel
   * @param version shown in the title
   */
  public FrameReportServer(MainUI mainUI, String version) {
    this.mainUI = mainUI;
    this.version = version;
    setTitle("obvatia Report Server " + version);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    messages.setEditable(false);
    messages.setLineWrap(true);
    stateLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

    JButton connectButton = new JButton("Connect");
    connectButton.addActionListener(e -> this.mainUI.connect());
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> this.mainUI.cancel());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(connectButton);
    buttons.add(cancelButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(stateLabel, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setSize(640, 420);
    setLocationRelativeTo(null);
  }

  /**
   * @see IReportServerUI#setTitle(String, int, String, String)
   */
  public void setTitle(String hostName, int portNumber, String dbSID, String dbUser) {
    String title = "obvatia Report Server " + version + " - " + hostName + ":" + portNumber + " - " + dbSID + "/" + dbUser;
    SwingUtilities.invokeLater(() -> setTitle(title));
  }

  /**
   * @see IReportServerUI#addMessage(String)
   */
  public void addMessage(String msg) {
    SwingUtilities.invokeLater(() -> messages.append(msg + "\n"));
  }

  /**
   * @see IReportServerUI#showState(int)
   */
  public void showState(int state) {
    String text = stateText(state);
    SwingUtilities.invokeLater(() -> stateLabel.setText(text));
  }

  /** The server whose state showServerState asks; null when not connected. */
  public void setServerManager(IReportServerMgr serverManager) {
    this.serverManager = serverManager;
  }

  /** Asks the server manager for its state and shows it; nothing without a manager. */
  public void showServerState() throws RemoteException {
    IReportServerMgr manager = serverManager;
    if (manager != null) {
      showState(manager.getServerState());
    }
  }

  /** Adds the callback's log lines as messages and shows its state when it is not 0. */
  public void processCallbackObjectsServerElements(ICallbackObjectReportServerElements elements) {
    if (elements.getLogs() != null) {
      for (Object log : elements.getLogs()) {
        addMessage(String.valueOf(log));
      }
    }
    if (elements.getReportServerState() != 0) {
      showState(elements.getReportServerState());
    }
  }

  private static String stateText(int state) {
    switch (state) {
      case 1:
        return "Starting";
      case 2:
        return "Running";
      case 3:
        return "Running without database";
      case 4:
        return "Connecting...";
      case 5:
        return "Not connected";
      case 6:
        return "Connected";
      default:
        return "State " + state;
    }
  }
}
