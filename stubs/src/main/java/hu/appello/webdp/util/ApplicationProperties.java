/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The module's settings: the properties file {@code application.properties} on the classpath
 * (src/main/resources), read once.
 */
public final class ApplicationProperties {

    public static final String FILE_NAME = "application.properties";

    private static volatile Properties properties;

    private ApplicationProperties() {
    }

    private static Properties properties() {
        Properties p = properties;
        if (p == null) {
            synchronized (ApplicationProperties.class) {
                p = properties;
                if (p == null) {
                    p = new Properties();
                    try (InputStream in = ApplicationProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
                        if (in != null) {
                            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot read " + FILE_NAME, e);
                    }
                    properties = p;
                }
            }
        }
        return p;
    }

    /** The value of {@code key}, or null when the file does not hold it. */
    public static String getProperty(String key) {
        return properties().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties().getProperty(key, defaultValue);
    }

    /** The value of {@code prefix.key}. */
    public static String getPrefixedProperty(String prefix, String key) {
        return getProperty(prefix + "." + key);
    }

    public static String getPrefixedProperty(String prefix, String key, String defaultValue) {
        return getProperty(prefix + "." + key, defaultValue);
    }
}
