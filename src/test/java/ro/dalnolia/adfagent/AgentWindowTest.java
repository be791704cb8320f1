/*
 * Drives the windowed agent through its Swing components. It starts the agent with the tray flag,
 * waits for the main thread to finish startup and finds the ADFAgent frame. Helpers search the
 * component tree, poll for a showing dialog by title, answer option panes and click buttons on the
 * event thread. Tests run in method-name order and share the one frame; the last test stops the
 * agent, so it has to stay last.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The agent with a display (J1, J3, J6, J7, J16), driven as a user would click through it. */
@Tag("window")
@TestMethodOrder(MethodOrderer.MethodName.class)
class AgentWindowTest {

    /**
     * Set once in startWithTheAutostartFlag; if no frame title starts with ADFAgent it stays null,
     * and every helper that searches it then fails.
     */
    private static JFrame frame;

    @BeforeAll
    static void startWithTheAutostartFlag() throws Exception {
        TestAgent.start(WindowsAutostart.TRAY_ARG);
        // Waits up to 30 seconds for the main thread, so frames are looked up only once startup is
        // done.
        TestAgent.main.join(30_000);
        for (Frame f : Frame.getFrames()) {
            // If several frames match, the last one found is kept.
            if (f.getTitle().startsWith("ADFAgent")) {
                frame = (JFrame) f;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test((T) child)) {
                return (T) child;
            }
            if (child instanceof Container container) {
                T found = find(container, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JDialog dialog(String title) throws InterruptedException {
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, because the dialogs are
        // opened from other threads and appear later.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) {
                    return d;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Answers an option dialog with OK / Yes. */
    private static void ok(JDialog dialog) throws Exception {
        JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
        // Setting the value closes the option pane as if OK were pressed, and is done on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    private static void click(String text) throws Exception {
        AbstractButton button = find(frame, AbstractButton.class, b -> text.equals(b.getText()));
        // invokeAndWait returns only after the click's listeners have run on the event thread.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static String label(String prefix) {
        // Throws NullPointerException rather than an assertion failure when no label starts with
        // the prefix.
        return find(frame, JLabel.class, l -> l.getText().startsWith(prefix)).getText();
    }

    @Test
    void j01_j03_windowOpensMinimizedShowingTheKeyWithCopy() throws Exception {
        // The tray flag makes the window open iconified but still visible, showing the key taken
        // over from the older settings.
        assertEquals(Frame.ICONIFIED, frame.getExtendedState());
        assertTrue(frame.isVisible());
        assertTrue(find(frame, JTextField.class, f -> f.getText().equals(TestAgent.LEGACY_KEY)) != null);
        click("Copiază");
        assertEquals(TestAgent.LEGACY_KEY,
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void j06_j07_moduleFileChooserCertificateDropDownAndPinDialog() throws Exception {
        // A module config that does not exist forces the driver dialogs. get() blocks on them, so
        // it runs off the test thread while the test answers each dialog in turn: driver notice,
        // file chooser, certificate, PIN.
        TokenKeyStoreHolder holder = new TokenKeyStoreHolder(TestAgent.HOME.resolve("lipsa.cfg").toString());
        CompletableFuture<TokenKeyStore> login = CompletableFuture.supplyAsync(() -> {
            try {
                return holder.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ok(dialog("Driver token USB"));
        JFileChooser chooser = find(dialog("Selectați modulul PKCS#11 al token-ului"), JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File("/usr/lib/softhsm/libsofthsm2.so"));
            chooser.approveSelection();
        });
        JDialog certificates = dialog("Certificat");
        JComboBox<?> picker = find(certificates, JComboBox.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Selects the certificate whose owner starts with Ion Popescu; entries without a
            // certificate are skipped.
            for (int i = 0; i < picker.getItemCount(); i++) {
                if (picker.getItemAt(i) instanceof TokenChooser.Choice c && c.certificate() != null
                        && CertificateDescriptions.owner(c.certificate()).startsWith("Ion Popescu")) {
                    picker.setSelectedIndex(i);
                }
            }
        });
        ok(certificates);
        JDialog pin = dialog("Introduceți PIN-ul token-ului USB");
        SwingUtilities.invokeAndWait(() -> find(pin, JPasswordField.class, p -> true).setText("1234"));
        ok(pin);

        // The chosen certificate's alias is client, and the chosen module path is now saved.
        assertEquals("client", login.get().alias);
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", Pkcs11Locator.libraryOf(Pkcs11Locator.savedConfigPath()));
        // An empty task flushes the queued event-thread updates, so the certificate label is
        // current before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(label("Ion Popescu · Firma Test SRL (VATRO-12345678) — valabil până la ").length() > 0);
    }

    @Test
    void j16_liveStatusLogOpenTheAppAndStopAfterConfirmation() throws Exception {
        TestAgent.keyed("POST", "/sync/done?status=FAILED&new=0&archived=0&failed=3");
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(label("Ultima sincronizare: ").endsWith(" — eșuată · 0 documente noi, 0 arhivate, 3 eșuate"));
        assertTrue(label("Asociat cu Arhiva de Facturi · ultima conectare chiar acum").length() > 0);
        assertTrue(find(frame, JTextArea.class, a -> true).getText().contains("Cheia nu se schimbă între rulări"));

        // Uses invokeLater rather than invokeAndWait because the click opens a modal dialog, which
        // would block until the test answers it.
        SwingUtilities.invokeLater(() -> find(frame, AbstractButton.class,
                b -> "Deschide Arhiva de Facturi".equals(b.getText())).doClick());
        JDialog address = dialog("Arhiva de Facturi");
        assertTrue(String.valueOf(find(address, JOptionPane.class, p -> true).getMessage())
                .endsWith("\n" + AgentStatus.appSyncUrl()));
        ok(address);

        // The confirmed stop ends the JVM; here the exit is refused, so the test can see it asked for.
        CountDownLatch exit = new CountDownLatch(1);
        // Grants every permission but turns System.exit into a latch count-down and an exception,
        // so the JVM keeps running for the asserts.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit.countDown();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SwingUtilities.invokeLater(() -> find(frame, AbstractButton.class,
                    b -> "Oprește agentul".equals(b.getText())).doClick());
            ok(dialog("Confirmare"));
            assertTrue(exit.await(10, TimeUnit.SECONDS));
        } finally {
            // Removed in finally, so nothing after this test runs under it.
            System.setSecurityManager(null);
        }
        // The HTTP server has stopped even though the exit was refused, so /status can no longer
        // be reached.
        assertThrows(IOException.class, () -> TestAgent.call("GET", "/status"));
    }
}
