package ro.dalnolia.adfagent;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Agent dialogs that have to appear above whatever else is open, no matter where they were
 * triggered from. Every dialog gets the application icons, stays always on top and is
 * brought to the front and focused once it opens. All dialogs are shown on the Event
 * Dispatch Thread.
 */
final class FrontDialogs {

    private FrontDialogs() {
    }

    /**
     * Shows an option dialog on top of everything, the way
     * {@code JOptionPane.showConfirmDialog} would, and returns the chosen option, or
     * {@link JOptionPane#CLOSED_OPTION} when the dialog was closed without one.
     */
    static int confirm(Object content, String title, int optionType, int messageType, Component focus) {
        // Everything inside runs on the Event Dispatch Thread, because Swing components must be
        // created and shown there.
        return onEdt(() -> {
            JOptionPane pane = new JOptionPane(content, messageType, optionType);
            // No parent component is given, so the dialog has no owner window to sit behind;
            // staying on top comes from keepInFront instead.
            JDialog dialog = pane.createDialog(null, title);
            showInFront(dialog, focus);
            // The modal setVisible in showInFront blocks until the dialog closes, so the dialog is
            // disposed only after the user has answered.
            dialog.dispose();
            // With the default buttons the value is an Integer; closing the window leaves a
            // non-Integer value, which is reported as CLOSED_OPTION.
            return pane.getValue() instanceof Integer choice ? choice : JOptionPane.CLOSED_OPTION;
        });
    }

    /** An informational message with an OK button — {@code JOptionPane.showMessageDialog} on top. */
    static void message(Object content, String title, int messageType) {
        confirm(content, title, JOptionPane.DEFAULT_OPTION, messageType, null);
    }

    /** A file chooser whose dialog keeps itself on top of everything. */
    static JFileChooser fileChooser() {
        return new JFileChooser() {
            @Override
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                // The listener must be registered here, before the chooser makes the dialog
                // visible, or windowOpened would already have fired.
                keepInFront(dialog, null);
                return dialog;
            }
        };
    }

    /** Opens the chooser's open dialog on the Event Dispatch Thread and returns its result. */
    static int showOpenDialog(JFileChooser chooser) {
        return onEdt(() -> chooser.showOpenDialog(null));
    }

    /**
     * Shows a configured modal dialog on top of everything and blocks until it is closed —
     * caller disposes it afterwards.
     */
    private static void showInFront(JDialog dialog, Component focus) {
        keepInFront(dialog, focus);
        dialog.setVisible(true);
    }

    /** Keeps the window on top and, once opened, brings it to the front and focuses it. */
    private static void keepInFront(Window window, Component focus) {
        window.setIconImages(AgentWindow.appIcons());
        window.setAlwaysOnTop(true);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // This runs after the window is shown: the window is raised and focused first,
                // then the given component inside it.
                window.toFront();
                window.requestFocus();
                if (focus != null) {
                    focus.requestFocusInWindow();
                }
            }
        });
    }

    /** Runs the given task on the EDT if not already on it, returning its result either way. */
    private static <T> T onEdt(Supplier<T> task) {
        if (SwingUtilities.isEventDispatchThread()) {
            // Already on the EDT, the task runs directly, since invokeAndWait throws when it is
            // called from the EDT itself.
            return task.get();
        }
        // The lambda cannot assign a local variable, so a one-slot array carries the result out.
        @SuppressWarnings("unchecked")
        T[] result = (T[]) new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = task.get());
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the dialog", e);
        } catch (InvocationTargetException e) {
            // A runtime exception thrown inside the posted task keeps its type.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            // Checked exceptions and Errors from the task are wrapped, so this method never
            // declares a checked exception.
            throw new IllegalStateException(cause);
        }
        return result[0];
    }
}
