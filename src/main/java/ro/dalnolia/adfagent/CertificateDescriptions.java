package ro.dalnolia.adfagent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Renders X.509 certificates as human-readable Romanian descriptions instead
 * of the raw distinguished name.
 */
final class CertificateDescriptions {

  /** OID 2.5.4.97 (organizationIdentifier), exposed under the keyword ORGID. */
  private static final Map<String, String> EXTRA_KEYWORDS = Map.of("2.5.4.97", "ORGID");

  private CertificateDescriptions() {
  }

  /** Root and intermediate CAs carry the cA=TRUE basic-constraints flag. */
  static boolean isCa(X509Certificate certificate) {
    return certificate.getBasicConstraints() >= 0;
  }

  /** Whether the certificate's validity window no longer covers {@code now}. */
  static boolean isExpired(X509Certificate certificate, Date now) {
    return certificate.getNotAfter().before(now);
  }

  /**
   * Orders the certificates for display: still-valid ones first, then by the
   * furthest-out expiry date.
   */
  static List<X509Certificate> sorted(List<X509Certificate> certificates, Date now) {
    List<X509Certificate> out = new ArrayList<>(certificates);
    out.sort(Comparator
        .comparing((X509Certificate c) -> isExpired(c, now))
        .thenComparing(X509Certificate::getNotAfter, Comparator.reverseOrder()));
    return out;
  }

  /**
   * The owner line: subject CN first, then O when it differs, then the
   * organization identifier in brackets.
   */
  static String owner(X509Certificate certificate) {
    X500Principal subject = certificate.getSubjectX500Principal();
    String cn = attribute(subject, "CN");
    String org = attribute(subject, "O");
    String orgId = attribute(subject, "ORGID");
    StringBuilder out = new StringBuilder(cn != null ? cn : subject.getName());
    if (org != null && !org.equals(cn)) {
      out.append(" · ").append(org);
    }
    if (orgId != null) {
      out.append(" (").append(orgId).append(')');
    }
    return out.toString();
  }

  /** The issuer + validity line, e.g. "Emis de CERTIGNA QUALIFIED CA · valabil până la 12.08.2027". */
  static String details(X509Certificate certificate, Date now) {
    String issuer = attribute(certificate.getIssuerX500Principal(), "CN");
    String notAfter = new SimpleDateFormat("dd.MM.yyyy").format(certificate.getNotAfter());
    return "Emis de " + (issuer != null ? issuer : certificate.getIssuerX500Principal().getName())
        + (isExpired(certificate, now)
            ? " · EXPIRAT la " + notAfter
            : " · valabil până la " + notAfter);
  }

  /** First value of the named RDN in the principal, or {@code null} when absent. */
  static String attribute(X500Principal principal, String type) {
    try {
      for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253, EXTRA_KEYWORDS))
          .getRdns()) {
        if (rdn.getType().equalsIgnoreCase(type)) {
          return String.valueOf(rdn.getValue());
        }
      }
    } catch (InvalidNameException ignored) {
      // A certificate whose DN cannot be parsed simply has no attributes here.
    }
    return null;
  }
}
