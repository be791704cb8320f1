/*
 * Opens a signing KeyStore on a USB token. findTokens gathers PKCS#11 modules, asking the user for
 * one if none is located, and scans them. The user picks a token and maybe a certificate, and a
 * SunPKCS11 provider is configured for that module and slot and registered. Then the PIN is read
 * and used to log in. After login, the non-CA certificates of the key entries are listed and the
 * chosen one is matched byte for byte to its alias, which is kept together with the KeyStore and
 * the PIN.
 */
package ro.dalnolia.adfagent;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.Console;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** KeyStore over a USB cryptographic token through a PKCS#11 module. */
final class TokenKeyStore {

    final KeyStore keyStore;
    /**
     * The same array that was passed to KeyStore.load for the login.
     */
    final char[] pin;
    /**
     * Alias of the key entry whose certificate was chosen, as found by aliasOf.
     */
    final String alias;

    private TokenKeyStore(KeyStore keyStore, char[] pin, String alias) {
        this.keyStore = keyStore;
        this.pin = pin;
        this.alias = alias;
    }

    /** Opens the chosen token; for several tokens the agent asks to choose.
     *  A CA certificate is never used for signing — only the non-CA ones. */
    static TokenKeyStore load(String pkcs11Override) throws Exception {
        // Only a template: configure returns a new provider instance bound to one module and slot.
        Provider base = Security.getProvider("SunPKCS11");
        if (base == null) {
            throw new IllegalStateException("SunPKCS11 provider not available in this JRE");
        }
        List<TokenScanner.FoundToken> tokens = findTokens(pkcs11Override);

        TokenChooser.Choice choice = TokenChooser.choose(tokens);
        TokenScanner.FoundToken token = choice.token();
        Provider provider = base.configure(Pkcs11Locator.providerConfig(token.module(), token.slotId()));
        // Removing any provider with the same name first lets a repeated load replace the earlier
        // registration, since addProvider ignores a provider whose name is already installed.
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        Log.info("Token USB: se folosește " + TokenChooser.describe(token) + " — " + token.module());
        Pkcs11Locator.remember(token.module());

        char[] pinChars = readPin(token);
        KeyStore ks = KeyStore.getInstance("PKCS11", provider);
        // A null stream plus the PIN performs the token login; certificates hidden before login
        // can become visible only now.
        ks.load(null, pinChars);

        List<X509Certificate> loaded = ownCertificatesOnToken(ks);
        X509Certificate certificate = choice.certificate();
        // Example: the scan saw 0 certificates because login was required, and after login 2 are
        // loaded, so 2 > 0 and the user chooses again. With a chosen certificate and equal counts,
        // the first choice stands.
        if (certificate == null || loaded.size() > token.certificates().size()) {
            // no certificate chosen yet, or more certificates became visible after login:
            // choose again from those with a key on the token
            certificate = TokenChooser.choose(List.of(token.withCertificates(loaded))).certificate();
        }
        // Throws if no key entry on the token carries the chosen certificate.
        String alias = aliasOf(ks, certificate);
        return new TokenKeyStore(ks, pinChars, alias);
    }

    private static List<TokenScanner.FoundToken> findTokens(String pkcs11Override) throws Exception {
        List<String> modules = Pkcs11Locator.modules(pkcs11Override);
        // A null result from askAndSave means no module was supplied, which aborts the load.
        if (modules.isEmpty()) {
            String pasted = Pkcs11Locator.askAndSave();
            if (pasted == null) {
                throw new IllegalStateException(
                        "Driverul token-ului USB (modul PKCS#11) nu a fost găsit. Instalați software-ul"
                                + " producătorului token-ului sau selectați modulul manual.");
            }
            modules = List.of(pasted);
        }
        List<String> diagnostics = new ArrayList<>();
        List<TokenScanner.FoundToken> tokens = TokenScanner.scan(modules, diagnostics);
        for (String line : diagnostics) {
            Log.info("Token USB: " + line);
        }
        for (TokenScanner.FoundToken token : tokens) {
            // When no certificates are visible and login is required, the log says they appear
            // after the PIN rather than reporting 0.
            Log.info("Token USB găsit: " + TokenChooser.describe(token) + " — "
                    + (token.certificates().isEmpty() && token.loginRequired()
                    ? "certificatele se văd după PIN" : token.certificates().size() + " certificat(e)"));
        }
        // Checked after logging, so the diagnostics and the list of modules tried are written even
        // when nothing is found.
        if (tokens.isEmpty()) {
            throw new IllegalStateException(
                    "Niciun token USB conectat (este introdus?). Drivere verificate: "
                            + String.join("; ", modules));
        }
        return tokens;
    }

    /** The alias of the key entry whose certificate is `certificate` (byte for byte). */
    private static String aliasOf(KeyStore ks, X509Certificate certificate) throws Exception {
        // Compares DER encodings, so distinct certificate objects with the same content still
        // match.
        byte[] wanted = certificate.getEncoded();
        for (String alias : Collections.list(ks.aliases())) {
            // Entries that hold only a certificate have no private key and cannot sign.
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            Certificate entryCertificate = ks.getCertificate(alias);
            if (entryCertificate != null && Arrays.equals(entryCertificate.getEncoded(), wanted)) {
                return alias;
            }
        }
        throw new IllegalStateException("Cheia privată a certificatului ales nu a fost găsită pe token");
    }

    /** The non-CA certificates of the key entries of the PKCS#11 KeyStore. */
    private static List<X509Certificate> ownCertificatesOnToken(KeyStore ks) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases())) {
            // Also skips key entries whose certificate is null or not X.509, through the pattern
            // binding.
            if (!ks.isKeyEntry(alias) || !(ks.getCertificate(alias) instanceof X509Certificate certificate)) {
                continue;
            }
            if (CertificateDescriptions.isCa(certificate)) {
                continue;
            }
            certs.add(certificate);
        }
        // Guarantees callers a non-empty list, so the re-choice in load always has something to
        // offer.
        if (certs.isEmpty()) {
            throw new IllegalStateException("No certificate with a private key found on the token");
        }
        return certs;
    }

    private static char[] readPin(TokenScanner.FoundToken token) {
        // With a display, a modal dialog asks for the PIN, and Cancel or closing the dialog aborts
        // with an exception.
        if (!GraphicsEnvironment.isHeadless()) {
            JPasswordField pinField = new JPasswordField(12);
            JPanel panel = new JPanel(new BorderLayout(0, 6));
            panel.add(new JLabel(TokenChooser.headerText(token)), BorderLayout.NORTH);
            panel.add(pinField, BorderLayout.CENTER);
            int r = FrontDialogs.confirm(panel, "Introduceți PIN-ul token-ului USB",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, pinField);
            if (r != JOptionPane.OK_OPTION) {
                throw new IllegalStateException("PIN entry cancelled");
            }
            return pinField.getPassword();
        }
        // System.console() is null without an interactive terminal, which leads to the plain
        // stdout prompt below.
        Console console = System.console();
        if (console != null) {
            return console.readPassword("Enter USB token PIN: ");
        }
        System.out.print("Enter USB token PIN: ");
        // Flush so the prompt appears before readConsoleLine blocks on input.
        System.out.flush();
        return TokenChooser.readConsoleLine().toCharArray();
    }
}
