/*
 * Builds a borderless splash window with a centered bold 20-point title, framed by a gray line and
 * 30/50 pixel padding; the constructor does not make it visible.
 */
package obvatia.util;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Splash window shown while the console starts.
 */
public class StartScreen extends JWindow {

  public StartScreen() {
    JLabel label = new JLabel("obvatia Report Server", JLabel.CENTER);
    label.setFont(label.getFont().deriveFont(Font.BOLD, 20f));
    label.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.GRAY),
        BorderFactory.createEmptyBorder(30, 50, 30, 50)));
    getContentPane().add(label);
    pack();
    // Comes after pack, because centering uses the window's final size.
    setLocationRelativeTo(null);
  }
}
