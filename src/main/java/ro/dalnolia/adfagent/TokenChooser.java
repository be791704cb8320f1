package ro.dalnolia.adfagent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The certificate selection across the connected tokens. A single candidate is returned
 * directly; several are offered in a drop-down grouped by token (or on the console when
 * headless). A token that needs a login before showing its certificates yields one
 * placeholder entry.
 */
final class TokenChooser {

    /** One picker row: a certificate on a token, or the placeholder before login. */
    record Choice(TokenScanner.FoundToken token, X509Certificate certificate) {
    }

    /** The non-selectable token heading rendered above the certificates of each token. */
    private record Header(TokenScanner.FoundToken token) {
    }

    private TokenChooser() {
    }

    /**
     * Lets the user pick a certificate.
     *
     * @param tokens every detected token, in detection order
     * @throws IllegalStateException if there is nothing to choose from, or the user
     *                               cancelled
     */
    static Choice choose(List<TokenScanner.FoundToken> tokens) {
        Date now = new Date();
        List<Object> entries = new ArrayList<>();
        List<Choice> certificates = new ArrayList<>();
        for (TokenScanner.FoundToken token : tokens) {
            List<Choice> forToken = new ArrayList<>();
            // This sorted order decides the preferred entry and the console indices.
            for (X509Certificate cert : CertificateDescriptions.sorted(token.certificates(), now)) {
                forToken.add(new Choice(token, cert));
            }
            // The placeholder is added only when the token shows no certificates and needs a
            // login.
            if (forToken.isEmpty() && token.loginRequired()) {
                forToken.add(new Choice(token, null));
            }
            if (forToken.isEmpty()) {
                continue; // a token with nothing to offer is not shown
            }
            entries.add(new Header(token));
            entries.addAll(forToken);
            certificates.addAll(forToken);
        }
        if (certificates.isEmpty()) {
            throw new IllegalStateException("Nu există niciun certificat pe token-urile USB conectate");
        }
        // A single candidate is returned without asking, even if it is expired or the placeholder.
        if (certificates.size() == 1) {
            return certificates.get(0);
        }
        // The preferred entry is the first one that is not expired (the placeholder counts), else
        // the first overall. Only the dialog uses it.
        Choice preferred = certificates.stream()
                .filter(choice -> choice.certificate() == null
                        || !CertificateDescriptions.isExpired(choice.certificate(), now))
                .findFirst().orElse(certificates.get(0));
        return GraphicsEnvironment.isHeadless()
                ? chooseOnConsole(entries, certificates, now)
                : chooseInDialog(entries, preferred, now);
    }

    /** Drives the picker in a dialog (see {@link #choose}). Throws if the user cancelled. */
    private static Choice chooseInDialog(List<Object> entries, Choice preferred, Date now) {
        JComboBox<Object> picker = new JComboBox<>(new SkipHeadersModel(entries));
        picker.setRenderer(new Renderer(now));
        // This goes through SkipHeadersModel, so a Header can never end up selected.
        picker.setSelectedItem(preferred);
        picker.setMaximumRowCount(12);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.add(new JLabel("Alegeți certificatul cu care vă conectați:"), BorderLayout.NORTH);
        content.add(picker, BorderLayout.CENTER);

        int answer = FrontDialogs.confirm(content, "Certificat",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, picker);
        // Cancel, closing the window, or a selection that is not a Choice all end in the same
        // exception.
        if (answer != JOptionPane.OK_OPTION || !(picker.getSelectedItem() instanceof Choice chosen)) {
            throw new IllegalStateException("Certificate selection cancelled");
        }
        return chosen;
    }

    /** Drives the picker on the console (headless). */
    private static Choice chooseOnConsole(List<Object> entries, List<Choice> certificates, Date now) {
        System.out.println("Certificates on the connected tokens:");
        int index = 0;
        for (Object entry : entries) {
            if (entry instanceof Header header) {
                System.out.println(headerText(header.token()));
            } else {
                Choice choice = (Choice) entry;
                // Only Choice rows are numbered, so each index matches its position in
                // certificates. For example, header A, cert, header B, cert prints [0] and [1].
                System.out.println("  [" + index++ + "] " + plainText(choice, now));
            }
        }
        System.out.print("Choose a certificate index: ");
        System.out.flush();
        // Input that is not a number, or an index out of range, throws straight to the caller.
        return certificates.get(Integer.parseInt(readConsoleLine().trim()));
    }

    /** One shared {@link Scanner}: two of them over one stream would read each other's lines. */
    private static Scanner stdin;
    /**
     * Synchronized so concurrent callers share one Scanner. nextLine throws once the input is
     * exhausted.
     */
    static synchronized String readConsoleLine() {
        if (stdin == null) {
            stdin = new Scanner(System.in);
        }
        return stdin.nextLine();
    }

    /** The token heading — one definition for the dialog header and the console header. */
    static String headerText(TokenScanner.FoundToken token) {
        return "Token: " + describe(token);
    }

    /** {@code Label (Manufacturer Model), serie <serial>} — every part present-or-skipped. */
    static String describe(TokenScanner.FoundToken token) {
        // With manufacturer and model both empty, trim leaves product empty, and no parentheses
        // are added.
        String product = (token.manufacturer() + " " + token.model()).trim();
        // For example, an empty label with manufacturer "A" and model "B" gives "A B".
        StringBuilder text = new StringBuilder(token.label().isEmpty() ? product : token.label());
        if (!token.label().isEmpty() && !product.isEmpty()) {
            text.append(" (").append(product).append(')');
        }
        if (!token.serial().isEmpty()) {
            text.append(", serie ").append(token.serial());
        }
        return text.toString();
    }

    private static String plainText(Choice choice, Date now) {
        if (choice.certificate() == null) {
            return "Certificatele se afișează după introducerea PIN-ului";
        }
        return CertificateDescriptions.owner(choice.certificate())
                + " — " + CertificateDescriptions.details(choice.certificate(), now);
    }

    /** Header rows stay visible but cannot be selected; selecting one moves on to the next certificate in that direction. */
    private static final class SkipHeadersModel extends DefaultComboBoxModel<Object> {
        SkipHeadersModel(List<Object> items) {
            super(items.toArray());
        }

        @Override
        public void setSelectedItem(Object item) {
            if (item instanceof Header) {
                int headerIndex = getIndexOf(item);
                int current = getIndexOf(getSelectedItem());
                // A header above the current selection means the user is moving up (-1);
                // otherwise, including when nothing is selected, down (+1). For example, with [H0,
                // c1, H2, c3] and c3 selected, choosing H2 selects c1; with c1 selected, it
                // selects c3.
                int direction = (current >= 0 && headerIndex < current) ? -1 : 1;
                int target = headerIndex + direction;
                while (target >= 0 && target < getSize() && getElementAt(target) instanceof Header) {
                    target += direction;
                }
                // With no certificate in that direction, the selection is left unchanged.
                if (target < 0 || target >= getSize()) {
                    return;
                }
                item = getElementAt(target);
            }
            super.setSelectedItem(item);
        }
    }

    /** Shows the {@link CertificateDescriptions} text as HTML: owner bold, details smaller below. */
    private static final class Renderer extends DefaultListCellRenderer {
        private final Date now;

        Renderer(Date now) {
            this.now = now;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                int index, boolean selected, boolean focus) {
            // Rows in the open list have index 0 or more and are indented under their header.
            boolean indented = index >= 0; // the closed combo passes -1: no indent
            if (value instanceof Header header) {
                // Passing false for selected and focus means a header is never painted as
                // selected.
                super.getListCellRendererComponent(list, "", index, false, false);
                setText("<html><b>" + esc(headerText(header.token())) + "</b></html>");
                setBackground(new Color(232, 232, 232));
                setForeground(Color.DARK_GRAY);
                setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                return this;
            }
            super.getListCellRendererComponent(list, "", index, selected, focus);
            Choice choice = (Choice) value;
            String indent = indented ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "";
            // value is null when the combo has no selection.
            if (choice == null) {
                setText("");
            } else if (choice.certificate() == null) {
                setText("<html>" + indent + "<i>" + esc(plainText(choice, now)) + "</i></html>");
            } else {
                X509Certificate cert = choice.certificate();
                setText("<html>" + indent + "<b>" + esc(CertificateDescriptions.owner(cert)) + "</b><br>"
                        + indent + "<small>" + esc(CertificateDescriptions.details(cert, now)) + "</small></html>");
                // Expired certificates are greyed only when not selected, so the selection colours
                // stay readable.
                if (CertificateDescriptions.isExpired(cert, now) && !selected) {
                    setForeground(Color.GRAY);
                }
            }
            return this;
        }

        private static String esc(String text) {
            // "&" is replaced first so the entities added afterwards are not escaped again.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
