package ro.dalnolia.adfagent;

import java.security.cert.X509Certificate;

/**
 * Încarcă keystore-ul PKCS#11 (deci cere PIN-ul tokenului USB) abia la primul apel
 * și îl păstrează pentru apelurile următoare.
 */
final class TokenKeyStoreHolder {

    private final String pkcs11ConfigPath;
    private TokenKeyStore cached;

    TokenKeyStoreHolder(String pkcs11ConfigPath) {
        this.pkcs11ConfigPath = pkcs11ConfigPath;
    }

    /**
     * Synchronized so that concurrent first calls prompt for a PIN only once. A failed load leaves
     * cached null, so the next call prompts again.
     */
    synchronized TokenKeyStore get() throws Exception {
        if (cached == null) {
            cached = TokenKeyStore.load(pkcs11ConfigPath);
            // The status is updated only when the entry holds an X.509 certificate.
            if (cached.keyStore.getCertificate(cached.alias) instanceof X509Certificate certificate) {
                AgentStatus.certificateSelected(certificate);   // anunță certificatul ales în statusul agentului
            }
        }
        return cached;
    }
}
