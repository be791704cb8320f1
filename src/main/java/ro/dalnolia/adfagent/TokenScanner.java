/*
 * Enumerates the PKCS#11 tokens on each given module and reads their X.509 certificates through a
 * session opened without login, so no PIN is asked. scan drives the loop: open loads a module,
 * C_GetSlotList picks the slots that hold a token, and readToken collects the token info and its
 * non-CA certificates. A failing module or slot adds a message to the caller's problems list and
 * the scan moves on. Tokens with a non-empty serial are kept once per manufacturer, model and
 * serial.
 */
package ro.dalnolia.adfagent;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Scanează token-urile PKCS#11 de pe modulele date și le citește certificatele direct
 * prin PKCS#11, pe o sesiune fără login — deci scanarea nu cere PIN.
 */
final class TokenScanner {

    /**
     * certificates holds only the non-CA certificates found without login; loginRequired comes
     * from the token-info flags.
     */
    record FoundToken(String module, long slotId, String label, String manufacturer, String model, String serial,
            boolean loginRequired, List<X509Certificate> certificates) {
        /**
         * Returns a copy that differs only in its certificate list.
         */
        FoundToken withCertificates(List<X509Certificate> certs) {
            return new FoundToken(module, slotId, label, manufacturer,
                    model, serial, loginRequired, certs);
        }
    }

    /**
     * Standard PKCS#11 numeric codes. CKF_SERIAL_SESSION and CKF_LOGIN_REQUIRED both equal 0x4
     * because one is a session flag and the other a token-info flag.
     */
    private static final long CKF_SERIAL_SESSION = 0x4L;
    private static final long CKF_OS_LOCKING_OK = 0x2L;
    private static final long CKF_LOGIN_REQUIRED = 0x4L;
    private static final long CKA_CLASS = 0x0L;
    private static final long CKA_VALUE = 0x11L;
    private static final long CKA_CERTIFICATE_TYPE = 0x80L;
    private static final long CKO_CERTIFICATE = 0x1L;
    private static final long CKC_X_509 = 0x0L;

    /** Toate token-urile de pe toate modulele; erorile se adună în {@code problems}
     *  fără să oprească scanarea celorlalte. */
    static List<FoundToken> scan(List<String> modules, List<String> problems) {
        List<FoundToken> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();   // un token vizibil pe două module se ia o singură dată
        for (String module : modules) {
            PKCS11 p11;
            try {
                p11 = open(module);
            } catch (Exception e) {
                problems.add(module + ": " + rootMessage(e));
                continue;
            }
            long[] slots;
            try {
                slots = p11.C_GetSlotList(true);   // doar slot-urile cu token prezent
            } catch (Exception e) {
                problems.add(module + ": " + rootMessage(e));
                continue;
            }
            for (long slotId : slots) {
                try {
                    FoundToken token = readToken(p11, module, slotId);
                    String id = token.manufacturer() + "|" + token.model() + "|" + token.serial();
                    // A token with an empty serial is always added. Otherwise it is added only
                    // when its id is new: if two modules report "M|X|123", the second is skipped.
                    if (token.serial().isEmpty() || seen.add(id)) {
                        found.add(token);
                    }
                } catch (Exception e) {
                    problems.add(module + " slot " + slotId + ": " + rootMessage(e));
                }
            }
        }
        return found;
    }

    private static PKCS11 open(String module) throws Exception {
        // Întâi cu CKF_OS_LOCKING_OK; dacă modulul îl refuză, fără argumente de inițializare.
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = CKF_OS_LOCKING_OK;
        try {
            return PKCS11.getInstance(module, "C_GetFunctionList", args, false);
        } catch (Exception noOsLocking) {
            return PKCS11.getInstance(module, "C_GetFunctionList", null, false);
        }
    }

    private static FoundToken readToken(PKCS11 p11, String module, long slotId) throws Exception {
        CK_TOKEN_INFO info = p11.C_GetTokenInfo(slotId);
        // Only reported to the caller; this scan never logs in.
        boolean loginRequired = (info.flags & CKF_LOGIN_REQUIRED) != 0;
        List<X509Certificate> certs = new ArrayList<>();
        // The session has only the serial flag, so it is read-only and unauthenticated, and sees
        // public objects.
        long session = p11.C_OpenSession(slotId, CKF_SERIAL_SESSION, null, null);
        try {
            p11.C_FindObjectsInit(session, new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
                    new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
            });
            List<Long> handles = new ArrayList<>();
            try {
                long[] more;
                // Fetches up to 32 handles per call until an empty array marks the end of the
                // search.
                while ((more = p11.C_FindObjects(session, 32)).length > 0) {
                    for (long h : more) handles.add(h);
                }
            } finally {
                // Ends the search even if C_FindObjects throws, before any attribute is read.
                p11.C_FindObjectsFinal(session);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (long handle : handles) {
                CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE(CKA_VALUE)};
                p11.C_GetAttributeValue(session, handle, attrs);
                byte[] der = attrs[0].getByteArray();
                // A certificate object with no value is skipped rather than parsed.
                if (der == null) continue;   // obiect certificat fără valoare
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
                if (!CertificateDescriptions.isCa(cert)) certs.add(cert);   // certificatele CA nu se listează
            }
        } finally {
            // Closes the session whether parsing succeeded or threw.
            p11.C_CloseSession(session);
        }
        return new FoundToken(module, slotId, trim(info.label), trim(info.manufacturerID),
                trim(info.model), trim(info.serialNumber), loginRequired, certs);
    }

    /** Câmpurile CK_TOKEN_INFO sunt char[] completate cu spații. */
    private static String trim(char[] padded) {
        // A null field becomes "", which scan treats as a missing serial.
        return padded == null ? "" : new String(padded).trim();
    }

    /**
     * Walks down to the innermost cause and falls back to toString when that cause has no message.
     */
    static String rootMessage(Throwable e) {
        while (e.getCause() != null) e = e.getCause();
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private TokenScanner() {}
}
