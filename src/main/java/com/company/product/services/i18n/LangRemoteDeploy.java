package com.company.product.services.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * The English messages of the remote deployment, read from the classpath resource
 * i18n/remote-deploy.properties (UTF-8). Every value is a MessageFormat pattern: a literal
 * apostrophe is written as two.
 */
public final class LangRemoteDeploy {

    static final String RESOURCE = "i18n/remote-deploy.properties";

    private LangRemoteDeploy() {
    }

    /**
     * The message of key formatted with args. An unknown key gives the key itself; a pattern
     * that does not fit its arguments gives the pattern followed by the arguments. Never throws.
     */
    public static String get(String key, Object... args) {
        String pattern = Messages.PROPERTIES.getProperty(key);
        if (pattern == null) {
            return key;
        }
        try {
            return new MessageFormat(pattern, Locale.ENGLISH).format(args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            return pattern + " " + Arrays.toString(args);
        }
    }

    /** Loaded on first use; a missing resource leaves it empty. */
    private static final class Messages {
        static final Properties PROPERTIES = load();

        private static Properties load() {
            Properties properties = new Properties();
            ClassLoader classLoader = LangRemoteDeploy.class.getClassLoader();
            try (InputStream inputStream = classLoader != null
                                           ? classLoader.getResourceAsStream(RESOURCE)
                                           : ClassLoader.getSystemResourceAsStream(RESOURCE)) {
                if (inputStream != null) {
                    try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                        properties.load(reader);
                    }
                }
            } catch (IOException e) {
                // Unreadable: every key then reads as itself, like a missing key.
                properties.clear();
            }
            return properties;
        }
    }
}
