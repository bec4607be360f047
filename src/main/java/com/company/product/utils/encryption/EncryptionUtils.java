package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class EncryptionUtils {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int ITERATIONS = 10000;
    /** 64 bytes, the key length of the bhsvc.id layout. */
    private static final int KEY_SIZE_BITS = 512;

    private EncryptionUtils() {
    }

    /**
     * A 64-byte key derived from the password with PBKDF2WithHmacSHA512, the id's UTF-8 bytes
     * being the salt. The same id and password always give the same key.
     */
    public static byte[] generatePresharedKey(String id, String password) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), id.getBytes(StandardCharsets.UTF_8),
                ITERATIONS, KEY_SIZE_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // PBKDF2WithHmacSHA512 ships with every Java 8+ runtime.
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        } finally {
            spec.clearPassword();
        }
    }
}
