package cz.talberia.esbstub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Part of the ESB stand-in (stubs/): the address of an ESB service, read from
 * {@code integration.<Service>.destinationURL} in the application properties, where
 * {@code <Service>} is the simple name of the contract's port interface (the key the service
 * wrappers read). The contracts' {@code *_Service} clients send to it and {@link EsbStandIn}
 * publishes there.
 */
public final class EsbAddress {

    private static Properties properties;

    private EsbAddress() {
    }

    public static String of(Class<?> port) {
        return property("integration." + port.getSimpleName() + ".destinationURL");
    }

    static synchronized String property(String key) {
        if (properties == null) {
            Properties p = new Properties();
            try (InputStream in = EsbAddress.class.getClassLoader().getResourceAsStream("application.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read application.properties", e);
            }
            properties = p;
        }
        return properties.getProperty(key);
    }
}
