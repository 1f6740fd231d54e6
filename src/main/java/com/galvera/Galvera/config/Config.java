/*
 * Loads galvera.properties from this class's package on the classpath on the first get, and
 * answers every later key from that one Properties object.
 */
package com.galvera.Galvera.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// The library's settings, read once from galvera.properties beside this class.
public final class Config {
    private static Properties properties;

    public static synchronized String get(String key) {
        // The method is synchronized, so concurrent first calls load the file only once.
        if (properties == null) {
            Properties loaded = new Properties();
            try {
                InputStream in = Config.class.getResourceAsStream("galvera.properties");
                loaded.load(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("galvera.properties can't be read", e);
            }
            // The field is set only after a successful load, so a failed read is tried again on
            // the next call.
            properties = loaded;
        }
        // A key that is not in the file gives null.
        return properties.getProperty(key);
    }
}
