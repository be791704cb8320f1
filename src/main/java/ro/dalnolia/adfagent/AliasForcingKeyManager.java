/*
 * Wraps a JSSE X509ExtendedKeyManager so that the client alias picked during a TLS handshake is
 * always the alias fixed at construction. This holds for both Socket and SSLEngine connections.
 * Listing aliases, choosing server aliases, and looking up the certificate chain and private key
 * are all passed to the wrapped manager. The fixed alias must therefore name an entry that the
 * wrapped manager can resolve.
 */
package ro.dalnolia.adfagent;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A key manager that offers the token's chosen alias as the client certificate, whatever else
 * the key store holds. Everything else is left to the wrapped key manager.
 */
final class AliasForcingKeyManager extends X509ExtendedKeyManager {

    private final X509ExtendedKeyManager delegate;
    private final String alias;

    AliasForcingKeyManager(X509ExtendedKeyManager delegate, String alias) {
        this.delegate = delegate;
        this.alias = alias;
    }

    /**
     * Ignores the key types and issuers the server asks for, so the handshake goes on with this
     * alias even when they do not match.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    /**
     * Gives the same fixed answer for connections driven through an SSLEngine.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return alias;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }

    /**
     * The TLS stack calls this with the alias returned above, so the wrapped manager must hold a
     * chain under that alias.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }
}
