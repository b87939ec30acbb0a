/*
 * Resolves a single process-wide library version when the class initializes. A required class-path
 * properties resource supplies the version unless a non-blank system property overrides it. The
 * static initializer builds the shared instance that current() returns, and read() builds further
 * instances from any Properties. Because the constructor validates, a missing or unreadable
 * resource or a blank value makes class initialization fail with IllegalStateException.
 */
package org.jalrenor.eventing.facade.impl.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class EventingVersion {

    /**
     * Assigned once in the static initializer and never null afterwards, since every failure path
     * there throws instead.
     */
    private static EventingVersion CURRENT;
    private static final String VERSION_PROPS_FILE = "META-INF/eventing.version.properties";
    private static final String VERSION_KEY = "eventing.version";
    /**
     * Package-visible name of the system property whose non-blank value replaces the one read from
     * the file.
     */
    static final String VERSION_OVERRIDE_SYSTEM_PROP = "eventing.debug.version";
    private final String version;

    static {
        Properties properties = new Properties();
        try (InputStream inputStream = EventingVersion.class.getClassLoader().getResourceAsStream(VERSION_PROPS_FILE)) {
            if (inputStream == null) {
                throw new IllegalStateException("Version properties file not found: " + VERSION_PROPS_FILE);
            }
            properties.load(inputStream);
        } catch (IOException e) {
            throw new IllegalStateException("Error occurred while reading version properties file: " + VERSION_PROPS_FILE, e);
        }

        // A non-blank system property overrides the version from the properties file
        String overrideVersion = System.getProperty(VERSION_OVERRIDE_SYSTEM_PROP);
        try {
            if (isNotBlank(overrideVersion)) {
                CURRENT = new EventingVersion(overrideVersion);
            } else {
                CURRENT = read(properties);
            }
        } catch (IllegalArgumentException e) {
            // Rewrapping validation's IllegalArgumentException names which source, the override or
            // the file, held the bad value.
            throw new IllegalStateException("Invalid version value: " + (isNotBlank(overrideVersion) ? "system property override" : "properties file"), e);
        }
    }

    private EventingVersion(String version) {
        this.version = version;
        // Validating here means no instance can hold a null or blank version; for example "  "
        // trims to empty and is rejected.
        validate();
    }

    /**
     * Read the version from the provided properties.
     *
     * @param properties the properties to read the version from
     * @return a new EventingVersion instance
     */
    public static EventingVersion read(Properties properties) {
        // An absent key yields null, which the constructor rejects with IllegalArgumentException.
        String version = properties.getProperty(VERSION_KEY);
        return new EventingVersion(version);
    }

    public static EventingVersion current() {
        return CURRENT;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "EventingVersion{" +
                "version='" + version + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventingVersion that = (EventingVersion) o;
        // Dereferencing version is safe because construction guarantees it is non-null.
        return version.equals(that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }

    private void validate() {
        if (isBlank(version)) {
            throw new IllegalArgumentException("Version cannot be blank");
        }
    }

    private static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    private static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
