package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The English messages of the remote deployment, from the classpath resource
 * i18n/remote-deploy.properties. Every value is a MessageFormat pattern: a literal apostrophe is
 * written as two.
 */
public final class LangRemoteDeploy {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("i18n.remote-deploy", Locale.ENGLISH);

    private LangRemoteDeploy() {
    }

    public static String get(String key, Object... args) {
        return new MessageFormat(MESSAGES.getString(key), Locale.ENGLISH).format(args);
    }
}
