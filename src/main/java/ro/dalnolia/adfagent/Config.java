package ro.dalnolia.adfagent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Configuration read from environment variables.
 *
 * <p>{@code ADF_AGENT_ALLOWED_ORIGIN} controls CORS and may list several
 * comma-separated origins. Trailing slashes and whitespace are stripped; an
 * origin of the form {@code scheme://*.domain} matches any single subdomain
 * label.
 */
final class Config {

  final int port;
  final List<String> allowedOrigins;
  final String pkcs11ConfigPath;
  final int defaultZile;

  /** Days listed at SPV login: ADF_AGENT_ZILE when set, otherwise null. */
  final Integer zileOverride;

  /** ANAF SPV base URL. */
  final String spvBaseUrl;
  final String forexeBaseUrl;

  /** Forexebug category IDs to list. */
  final List<Integer> forexeCategories;

  /** Forexebug listing page size. */
  final int forexeListLimit;

  /** Where the pairing key is persisted. */
  final String pairingKeyPath;

  static final String DEFAULT_ALLOWED_ORIGINS =
      "https://app-portal.example,https://www.app-portal.example,"
      + "http://localhost:8000,http://127.0.0.1:8000,https://*.trycloudflare.com";

  /** Default Forexebug category IDs. */
  static final String DEFAULT_FOREXE_CATEGORIES = "1,2,3,4,5,8";

  private Config(
      int port,
      List<String> allowedOrigins,
      String pkcs11ConfigPath,
      int defaultZile,
      Integer zileOverride,
      String spvBaseUrl,
      String forexeBaseUrl,
      List<Integer> forexeCategories,
      int forexeListLimit,
      String pairingKeyPath) {
    this.port = port;
    this.allowedOrigins = allowedOrigins;
    this.pkcs11ConfigPath = pkcs11ConfigPath;
    this.defaultZile = defaultZile;
    this.zileOverride = zileOverride;
    this.spvBaseUrl = spvBaseUrl;
    this.forexeBaseUrl = forexeBaseUrl;
    this.forexeCategories = forexeCategories;
    this.forexeListLimit = forexeListLimit;
    this.pairingKeyPath = pairingKeyPath;
  }

  static Config fromEnv() {
    return new Config(
        intEnv("ADF_AGENT_PORT", 8765),
        parseOrigins(strEnv("ADF_AGENT_ALLOWED_ORIGIN", DEFAULT_ALLOWED_ORIGINS)),
        strEnv("ADF_AGENT_PKCS11_CONFIG", null),
        intEnv("ADF_AGENT_ZILE", 60),
        strEnv("ADF_AGENT_ZILE", null) == null ? null : intEnv("ADF_AGENT_ZILE", 60),
        strEnv("ADF_AGENT_SPV_BASE_URL", "https://webserviced.anaf.ro/SPVWS2/rest"),
        strEnv("ADF_AGENT_FOREXE_BASE_URL", "https://forexe.mfinante.gov.ro"),
        parseCategories(strEnv("ADF_AGENT_FOREXE_CATEGORIES", DEFAULT_FOREXE_CATEGORIES)),
        intEnv("ADF_AGENT_FOREXE_LIMIT", 100),
        strEnv("ADF_AGENT_PAIRING_KEY", homeDir().resolve("pairing.key").toString()));
  }

  /** Builds a test config with the given port and pairing key path. */
  static Config forTest(int port, String pairingKeyPath) {
    return new Config(port, parseOrigins(DEFAULT_ALLOWED_ORIGINS), null, 60, null,
        "https://webserviced.anaf.ro/SPVWS2/rest", "https://forexe.mfinante.gov.ro",
        parseCategories(DEFAULT_FOREXE_CATEGORIES), 20, pairingKeyPath);
  }

  /** {@code ~/.adf-agent/}, the agent's home directory. */
  static Path homeDir() {
    return Path.of(System.getProperty("user.home"), ".adf-agent");
  }

  /** Home directories used by earlier agent versions, checked in this order. */
  static List<Path> legacyHomeDirs() {
    String userHome = System.getProperty("user.home");
    return List.of(
        Path.of(userHome, ".adfagent"),
        Path.of(userHome, ".anaf-spv-agent"));
  }

  /**
   * Copies the files of the first existing legacy home into {@link #homeDir()}
   * when the latter does not exist yet. Returns that legacy directory when at
   * least one file was copied, or null otherwise.
   */
  static Path migrateLegacyHome() {
    for (Path legacy : legacyHomeDirs()) {
      if (Files.isDirectory(legacy)) {
        return migrateLegacyHome(legacy, homeDir()) > 0 ? legacy : null;
      }
    }
    return null;
  }

  /**
   * Copy step behind {@link #migrateLegacyHome()}. Never touches an existing
   * new-home directory and never deletes the legacy files. Returns the number
   * of files copied.
   */
  static int migrateLegacyHome(Path legacyHome, Path newHome) {
    if (Files.exists(newHome) || !Files.isDirectory(legacyHome)) {
      return 0;
    }
    int migrated = 0;
    try (Stream<Path> entries = Files.list(legacyHome)) {
      Files.createDirectories(newHome);
      for (Path source : (Iterable<Path>) entries::iterator) {
        if (!Files.isRegularFile(source)) {
          continue; // only regular files are copied
        }
        // copy (not move): the legacy files stay in place.
        Files.copy(source, newHome.resolve(source.getFileName()),
            StandardCopyOption.COPY_ATTRIBUTES);
        migrated++;
      }
    } catch (IOException e) {
      // A failed import is only logged.
      Log.info("Nu am putut copia setările din " + legacyHome + ": " + e.getMessage());
    }
    return migrated;
  }

  /**
   * True when the given request Origin header may be echoed back in
   * {@code Access-Control-Allow-Origin}.
   */
  boolean originAllowed(String origin) {
    for (String pattern : allowedOrigins) {
      if (originMatches(pattern, origin)) {
        return true;
      }
    }
    return false;
  }

  static boolean originMatches(String pattern, String origin) {
    if (origin == null) {
      return false;
    }
    if (pattern.equals(origin)) {
      return true;
    }
    int wildcard = pattern.indexOf("://*.");
    if (wildcard < 0) {
      return false;
    }
    String prefix = pattern.substring(0, wildcard + 3);
    String suffix = pattern.substring(wildcard + 4);
    if (origin.startsWith(prefix) && origin.endsWith(suffix)) {
      String middle = origin.substring(prefix.length(), origin.length() - suffix.length());
      return middle.matches("[A-Za-z0-9-]+");
    }
    return false;
  }

  static List<Integer> parseCategories(String raw) {
    List<Integer> out = new ArrayList<>();
    for (String part : raw.split(",")) {
      try {
        out.add(Integer.parseInt(part.trim()));
      } catch (NumberFormatException ignored) {
        // Skip malformed entries rather than refusing to start.
      }
    }
    return List.copyOf(out);
  }

  static List<String> parseOrigins(String raw) {
    List<String> out = new ArrayList<>();
    for (String part : raw.split(",")) {
      String origin = part.trim();
      while (origin.endsWith("/")) {
        origin = origin.substring(0, origin.length() - 1);
      }
      if (!origin.isEmpty()) {
        out.add(origin);
      }
    }
    return List.copyOf(out);
  }

  private static String strEnv(String name, String fallback) {
    String value = System.getenv(name);
    return value == null || value.isBlank() ? fallback : value;
  }

  private static int intEnv(String name, int fallback) {
    String value = System.getenv(name);
    if (value == null || value.isBlank()) {
      return fallback;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
