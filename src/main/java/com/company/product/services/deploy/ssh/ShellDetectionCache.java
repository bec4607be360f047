/*
 * Remembers for a limited time whether an SSH target and login use bash and which sudo mode
 * applies, so shell detection need not run again. Entries sit in one static concurrent map keyed
 * by target OS, lowercased host, port, user, credential type, HMACs of the secrets and proxy
 * settings, so passwords and keys never appear in plain form. get drops expired entries lazily,
 * while put is bounded by a maximum size and evicts only expired entries. The HMAC key is random
 * per class load, so keys differ between runs.
 */
package com.company.product.services.deploy.ssh;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ShellDetectionCache {

  private static final String HMAC_ALGORITHM = "HmacSHA256";
  private static final byte[] DIGEST_KEY = newDigestKey();

  private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
  /**
   * Non-final so another LongSupplier, such as a fixed clock, can replace the system time for
   * expiry checks.
   */
  static LongSupplier clock = System::currentTimeMillis;

  static final class Entry {
    private final boolean bash;
    private final ExecuteRequest.SUDO_MODE sudoMode;
    private final long expiresAtMillis;

    Entry(boolean bash, ExecuteRequest.SUDO_MODE sudoMode, long expiresAtMillis) {
      this.bash = bash;
      this.sudoMode = sudoMode;
      this.expiresAtMillis = expiresAtMillis;
    }

    boolean isBash() {
      return bash;
    }

    ExecuteRequest.SUDO_MODE getSudoMode() {
      return sudoMode;
    }
  }

  private ShellDetectionCache() {
  }

  static Entry get(SshConnectionInfo connectionInfo) {
    String key = keyOf(connectionInfo);
    if (key == null) {
      return null;
    }

    Entry entry = ENTRIES.get(key);
    if (entry != null && entry.expiresAtMillis <= clock.getAsLong()) {
      // The two-argument remove deletes only this expired entry, so a fresh entry another thread
      // stored meanwhile survives.
      ENTRIES.remove(key, entry);
      return null;
    }
    return entry;
  }

  /**
   * Synchronized so the size check and the insert act as one step among writers; get and remove
   * rely only on the concurrent map.
   */
  static synchronized void put(SshConnectionInfo connectionInfo, boolean bash, ExecuteRequest.SUDO_MODE sudoMode) {
    String key = keyOf(connectionInfo);
    if (key == null) {
      return;
    }

    long now = clock.getAsLong();
    // Replacing an existing key needs no room; a new key at the limit triggers a purge of expired
    // entries and is silently dropped if the map stays full. Example: limit 2, two live entries, a
    // new host, so nothing is stored.
    if (!ENTRIES.containsKey(key) && ENTRIES.size() >= RemoteDeployConstants.SHELL_DETECTION_CACHE_MAX_ENTRIES) {
      ENTRIES.values().removeIf(entry -> entry.expiresAtMillis <= now);
      if (ENTRIES.size() >= RemoteDeployConstants.SHELL_DETECTION_CACHE_MAX_ENTRIES) {
        return;
      }
    }

    // Storing again under the same key resets its expiry to now plus the TTL.
    ENTRIES.put(key, new Entry(bash, sudoMode, now + RemoteDeployConstants.SHELL_DETECTION_CACHE_TTL));
  }

  static boolean remove(SshConnectionInfo connectionInfo) {
    String key = keyOf(connectionInfo);
    return key != null && ENTRIES.remove(key) != null;
  }

  static void clear() {
    ENTRIES.clear();
  }

  static int size() {
    return ENTRIES.size();
  }

  /**
   * Returns null for credentials that are neither PKI nor username/password, which makes such
   * targets uncacheable in get, put and remove.
   */
  static String keyOf(SshConnectionInfo connectionInfo) {
    EntranceCredentials credentials = connectionInfo.getCredentials();
    final String credentialType;
    final String user;
    final String credentialDigest;

    if (credentials instanceof LinuxPkiCredentials) {
      LinuxPkiCredentials pki = (LinuxPkiCredentials)credentials;
      credentialType = "pki";
      user = pki.getUser();
      credentialDigest = digest(pki.getKeyMaterial(), pki.getPassword());
    } else if (credentials instanceof UsernamePasswordCredentials) {
      UsernamePasswordCredentials passwordCredentials = (UsernamePasswordCredentials)credentials;
      credentialType = "password";
      user = passwordCredentials.getUser();
      credentialDigest = digest(passwordCredentials.getPassword());
    } else {
      return null;
    }

    StringBuilder key = new StringBuilder(256);
    append(key, String.valueOf(connectionInfo.getTargetOs()));
    // Lowercased with the ROOT locale so case variants of a host share one entry regardless of the
    // default locale.
    append(key, connectionInfo.getHost() == null ? null : connectionInfo.getHost().toLowerCase(Locale.ROOT));
    append(key, String.valueOf(connectionInfo.getPort()));
    append(key, user);
    append(key, credentialType);
    append(key, credentialDigest);

    TransporterHostProxyInfoDto proxy = connectionInfo.getTransporterHostProxyInfoDto();
    if (proxy == null) {
      append(key, "-");
    } else {
      append(key, proxy.getProxyHost());
      append(key, String.valueOf(proxy.getProxyPort()));
      append(key, proxy.getUuid() == null ? "none" : proxy.getUuid());
      append(key, String.valueOf(proxy.isActiveDirectConnect()));
      append(key, digest(proxy.getKey()));
      append(key, digest(proxy.getFingerprint()));
    }
    return key.toString();
  }

  /**
   * Length prefixes keep the key unambiguous: fields ab and c give 2:ab|1:c| while a and bc give
   * 1:a|2:bc|. Null becomes a one-character NUL field, distinct from an empty value.
   */
  private static void append(StringBuilder key, String value) {
    String field = value == null ? "\0" : value;
    key.append(field.length()).append(':').append(field).append('|');
  }

  /**
   * HMACs all values with one fresh Mac, each preceded by its length, so key material and password
   * cannot shift into each other.
   */
  private static String digest(String... values) {
    Mac mac = newMac();
    for (String value : values) {
      byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
      update(mac, bytes, value == null);
    }
    return toHex(mac.doFinal());
  }

  private static String digest(byte[] value) {
    Mac mac = newMac();
    update(mac, value == null ? new byte[0] : value, value == null);
    return toHex(mac.doFinal());
  }

  private static void update(Mac mac, byte[] bytes, boolean isNull) {
    // The length goes in as 4 big-endian bytes; null uses -1 so it differs from an empty value of
    // length 0.
    int length = isNull ? -1 : bytes.length;
    mac.update(new byte[] {
        (byte)(length >>> 24),
        (byte)(length >>> 16),
        (byte)(length >>> 8),
        (byte)length
    });
    mac.update(bytes);
  }

  /**
   * A new Mac per call, because Mac instances hold state and are not thread-safe.
   */
  private static Mac newMac() {
    try {
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(new SecretKeySpec(DIGEST_KEY, HMAC_ALGORITHM));
      return mac;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HMAC-SHA256 is not available", e);
    }
  }

  private static byte[] newDigestKey() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return key;
  }

  /**
   * Lowercase hex, high nibble first; the 32-byte HMAC-SHA256 output becomes 64 characters.
   */
  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      hex.append(Character.forDigit((b >> 4) & 0xF, 16))
          .append(Character.forDigit(b & 0xF, 16));
    }
    return hex.toString();
  }

}
