/*
 * Builds and runs the agent's Swing window: the pairing key with a copy button, three coloured
 * status lines, a scrolling activity log, and buttons to open the web app or stop the agent.
 * show() builds the window on the event thread and returns it, and appendLog lets any thread add
 * log lines afterwards. The status lines are re-read from AgentStatus whenever it notifies its
 * listeners and every 30 seconds. The stop button and the window's close button both go through
 * one confirmation that runs onStop and then ends the JVM.
 */
package ro.dalnolia.adfagent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

final class AgentWindow {

  private final JFrame frame;
  private final JTextArea log;

  // "Situația acestui computer", updated live by the listener below.
  private final JLabel certificateValue = new JLabel();
  private final JLabel connectionValue = new JLabel();
  private final JLabel syncValue = new JLabel();

  // Status colours.
  private static final Color OK = new Color(0x1E7B34);
  private static final Color WARNING = new Color(0xB35C00);
  private static final Color ERROR = new Color(0xB00020);

  private AgentWindow(String key, Runnable onStop) {
    this.frame = new JFrame("ADFAgent — Arhiva de Facturi (ANAF SPV / Forexebug)");
    // Closing does nothing by default, so the windowClosing listener below decides; answering No
    // keeps the window and the agent running.
    this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    this.frame.setIconImages(appIcons());

    JPanel content = new JPanel(new BorderLayout(10, 10));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    // --- Top: the pairing key users paste into the web app ---
    JPanel top = new JPanel(new GridBagLayout());
    GridBagConstraints g = new GridBagConstraints();
    g.insets = new Insets(4, 4, 4, 4);
    g.anchor = GridBagConstraints.WEST;

    int row = 0;
    g.gridx = 0;
    g.gridy = row;
    g.gridwidth = 1;
    g.fill = GridBagConstraints.NONE;
    g.weightx = 0;
    top.add(new JLabel("Cheie de conectare:"), g);

    JTextField keyField = new JTextField(key);
    keyField.setEditable(false);
    keyField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    keyField.setColumns(28);
    JButton copy = new JButton("Copiază");
    // Copies the captured key, not the field text. A one-shot Swing timer puts the original
    // caption back after 1200 ms, and that reset runs on the event thread.
    copy.addActionListener(e -> {
      Toolkit.getDefaultToolkit()
          .getSystemClipboard()
          .setContents(new StringSelection(key), null);
      copy.setText("Copiat!");
      Timer reset = new Timer(1200, ev -> copy.setText("Copiază"));
      reset.setRepeats(false);
      reset.start();
    });
    JPanel keyLine = new JPanel(new BorderLayout(6, 0));
    keyLine.add(keyField, BorderLayout.CENTER);
    keyLine.add(copy, BorderLayout.EAST);
    // The key line sits in column 1 of row 0, and weightx 1 gives it the spare width.
    g.gridx = 1;
    g.fill = GridBagConstraints.HORIZONTAL;
    g.weightx = 1;
    top.add(keyLine, g);

    // Paste-once hint, directly under the key cell.
    JLabel hint =
        new JLabel("Inserați această cheie o singură dată în "
            + "pagina de sincronizare a aplicației — este salvată acolo.");
    hint.setFont(hint.getFont().deriveFont(Font.ITALIC, 11f));
    g.gridx = 0;
    row++;
    g.gridy = row;
    g.gridwidth = 2;
    g.fill = GridBagConstraints.NONE;
    top.add(hint, g);

    // --- "Situația acestui computer": three live status lines ---
    // Below the hint, full width.
    row++;
    row = addStatusRow(top, g, row, "Certificat:", certificateValue);
    row = addStatusRow(top, g, row, "Conexiune:", connectionValue);
    row = addStatusRow(top, g, row, "Sincronizare:", syncValue);

    JLabel keepOpenHint = new JLabel("Lăsați această fereastră deschisă (o puteți minimiza) "
        + "cât timp sincronizați.");
    keepOpenHint.setFont(keepOpenHint.getFont().deriveFont(Font.ITALIC, 11f));
    g.gridx = 0;
    g.gridy = row;
    g.gridwidth = 2;
    g.fill = GridBagConstraints.NONE;
    // Reset to 0 because addStatusRow leaves weightx at 1 on the shared constraints.
    g.weightx = 0;
    top.add(keepOpenHint, g);

    content.add(top, BorderLayout.NORTH);

    // --- Center: activity log ---
    log = new JTextArea(10, 60);
    log.setEditable(false);
    log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    JScrollPane scroll = new JScrollPane(log);
    scroll.setBorder(BorderFactory.createTitledBorder("Activitate"));
    content.add(scroll, BorderLayout.CENTER);

    // --- Bottom: actions ---
    JButton openApp = new JButton("Deschide Arhiva de Facturi");
    openApp.addActionListener(e -> openApp());
    JButton stop = new JButton("Oprește agentul");
    stop.addActionListener(e -> confirmAndStop(onStop));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(openApp);
    buttons.add(stop);

    // --- Version line, bottom-left ---
    JLabel version = new JLabel("Versiune " + AgentStatus.VERSION);
    version.setFont(version.getFont().deriveFont(11f));
    version.setForeground(Color.GRAY);

    JPanel south = new JPanel(new BorderLayout());
    south.add(version, BorderLayout.WEST);
    south.add(buttons, BorderLayout.EAST);
    content.add(south, BorderLayout.SOUTH);

    // Initial render, then re-render on every state change and every 30 seconds.
    refreshStatus();
    // Listeners may be called from any thread, and invokeLater moves the refresh onto the event
    // thread that refreshStatus requires.
    AgentStatus.addListener(() -> SwingUtilities.invokeLater(this::refreshStatus));
    // A Swing timer fires on the event thread, so it can call refreshStatus directly. The periodic
    // run also updates the date-based certificate and connection lines when no state change
    // arrives.
    new Timer(30_000, e -> refreshStatus()).start();

    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        confirmAndStop(onStop);
      }
    });

    frame.setContentPane(content);
    frame.pack();
    // A null argument centres the packed window on the screen.
    frame.setLocationRelativeTo(null);
  }

  /** Adds a "label: value" row at gridy {@code row}; returns the next free row. */
  private static int addStatusRow(
      JPanel panel, GridBagConstraints g, int row, String caption, JLabel value) {
    // Every constraint field used here is set again, because the caller shares and changes g
    // between rows.
    g.gridx = 0;
    g.gridy = row;
    g.gridwidth = 1;
    g.fill = GridBagConstraints.NONE;
    g.weightx = 0;
    panel.add(new JLabel(caption), g);
    g.gridx = 1;
    g.fill = GridBagConstraints.HORIZONTAL;
    g.weightx = 1;
    panel.add(value, g);
    return row + 1;
  }

  /** Re-renders the three status lines from {@link AgentStatus}. EDT only. */
  private void refreshStatus() {
    // The certificate and connection lines are judged against one shared instant.
    Date now = new Date();
    show(certificateValue, AgentStatus.certificateLine(now));
    show(connectionValue, AgentStatus.connectionLine(now));
    show(syncValue, AgentStatus.syncLine());
  }

  private static void show(JLabel label, AgentStatus.Line line) {
    label.setText(line.text());
    // In the case labels, OK, WARNING and ERROR name the level's constants. On the right-hand side
    // they name this class's Color fields. NEUTRAL uses the look-and-feel's default label colour.
    Color color = switch (line.level()) {
      case OK -> OK;
      case WARNING -> WARNING;
      case ERROR -> ERROR;
      case NEUTRAL -> UIManager.getColor("Label.foreground");
    };
    label.setForeground(color);
  }

  private void openApp() {
    String url = AgentStatus.appSyncUrl();
    try {
      // Uses the desktop browser when browsing is supported, otherwise starts xdg-open. If either
      // path fails, including a malformed URL, a dialog shows the URL so the user can open it by
      // hand.
      if (Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI.create(url));
      } else {
        new ProcessBuilder("xdg-open", url).start();
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(frame,
          "Deschideți în browser:\n" + url, "Arhiva de Facturi", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private void confirmAndStop(Runnable onStop) {
    int choice = JOptionPane.showConfirmDialog(frame,
        "Opriți agentul?", "Confirmare", JOptionPane.YES_NO_OPTION);
    if (choice == JOptionPane.YES_OPTION) {
      // onStop runs to completion on the calling thread before System.exit ends the process.
      onStop.run();
      System.exit(0);
    }
  }

  /**
   * Shows the window on the EDT and returns it for later log appends. With {@code tray} (the
   * autostart entry's flag) it opens minimized instead of in front.
   */
  static AgentWindow show(String key, Runnable onStop, boolean tray) {
    // The one-element array carries the instance out of the lambda. invokeAndWait returns only
    // after construction and setVisible have finished, so holder[0] is set at the return. This
    // method must not be called on the event thread, where invokeAndWait throws an Error that this
    // catch does not cover.
    AgentWindow[] holder = new AgentWindow[1];
    try {
      SwingUtilities.invokeAndWait(() -> {
        holder[0] = new AgentWindow(key, onStop);
        if (tray) {
          // The state is set before setVisible, so the window first appears minimized.
          holder[0].frame.setExtendedState(JFrame.ICONIFIED);
        }
        holder[0].frame.setVisible(true);
      });
    } catch (Exception e) {
      // Interruption, or a failure inside the construction, is wrapped here.
      throw new IllegalStateException("Could not create the agent window", e);
    }
    return holder[0];
  }

  /** Appends a line to the activity log; safe to call from any thread. */
  void appendLog(String line) {
    SwingUtilities.invokeLater(() -> {
      log.append(line + "\n");
      // Moving the caret to the end of the document keeps the view scrolled to the newest line.
      log.setCaretPosition(log.getDocument().getLength());
    });
  }

  /** The bundled logo at every size available; the window manager picks the best fit. */
  static List<Image> appIcons() {
    List<Image> icons = new ArrayList<>();
    for (int size : new int[] {16, 24, 32, 48, 64, 128, 256}) {
      try (InputStream in = AgentWindow.class
          .getResourceAsStream("icons/icon-" + size + ".png")) {
        if (in != null) {
          icons.add(ImageIO.read(in));
        }
      } catch (IOException ignored) {
        // An unreadable size is skipped; the others still apply.
      }
    }
    return icons;
  }
}
