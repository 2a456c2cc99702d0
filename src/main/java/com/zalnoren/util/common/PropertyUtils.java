package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {

    /**
     * Returns the framework property (or, failing that, the system property) with the given key,
     * or the default value when it is not set.
     */
    public static String getProperty(BundleContext bc, String key, String defaultValue) {
        String value = bc.getProperty(key);
        return value != null ? value : defaultValue;
    }
}
