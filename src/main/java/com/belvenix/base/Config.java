/*
 * Builds one process-wide set of settings on first use by merging every server.properties the
 * context class loader finds. getGlobal is synchronized, so concurrent first calls create a single
 * instance. getString and getBoolean then only read the merged Properties.
 */
package com.belvenix.base;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Settings read from every server.properties on the classpath. Where two files name the same key,
 * the one earlier on the classpath wins.
 */
public class Config {

    private static Config global;

    private final Properties properties = new Properties();

    public static synchronized Config getGlobal() {
        if (global == null) {
            global = new Config();
        }
        return global;
    }

    private Config() {
        try {
            // When no file is found the enumeration is empty, so every key reads as unset and
            // nothing fails.
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("server.properties");
            while (files.hasMoreElements()) {
                Properties file = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    file.load(in);
                }
                for (String key : file.stringPropertyNames()) {
                    properties.putIfAbsent(key, file.getProperty(key));
                }
            }
        } catch (Exception ex) {
            // The constructor throws before global is assigned, so global stays null and a later
            // getGlobal call tries again.
            throw new IllegalStateException("Failed to read server.properties", ex);
        }
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        String value = getString(key);
        // Boolean.valueOf ignores case, so " TRUE " gives true, "yes" gives false, and a missing
        // key gives defaultValue.
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }
}
