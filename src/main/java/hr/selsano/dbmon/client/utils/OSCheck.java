/*
 * Classifies the running system as Windows, Linux or Other by the start of the lower-cased
 * os.name, and an unset property falls through to Other.
 */
package hr.selsano.dbmon.client.utils;

import java.util.Locale;

/**
 * Tells the operating system from the os.name system property.
 */
public class OSCheck {
    public enum OSType {
        Windows, Linux, Other
    }

    public static OSType getOperatingSystemType() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.startsWith("windows")) {
            return OSType.Windows;
        }
        if (os.startsWith("linux")) {
            return OSType.Linux;
        }
        return OSType.Other;
    }
}
