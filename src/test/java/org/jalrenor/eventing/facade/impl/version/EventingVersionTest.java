/*
 * Checks two things: that a system property overrides the version EventingVersion would otherwise
 * read, and that a blank version is rejected by read.
 */
package org.jalrenor.eventing.facade.impl.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class EventingVersionTest {

    @Test
    void theSystemPropertyOverridesTheFileAndABlankVersionFails() throws Exception {
        System.setProperty(EventingVersion.VERSION_OVERRIDE_SYSTEM_PROP, "9.9.9-debug");
        URL classes = EventingVersion.class.getProtectionDomain().getCodeSource().getLocation();
        // A loader with a null parent loads EventingVersion again from its own class location, so
        // its static state is built afresh while the override property is set.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Class<?> fresh = loader.loadClass(EventingVersion.class.getName());
            // The reloaded class is a different type from the test's copy, so current and
            // getVersion have to be called by reflection.
            assertEquals("9.9.9-debug", fresh.getMethod("getVersion").invoke(fresh.getMethod("current").invoke(null)));
        } finally {
            System.clearProperty(EventingVersion.VERSION_OVERRIDE_SYSTEM_PROP);
        }

        Properties blank = new Properties();
        blank.setProperty("eventing.version", " ");
        // A version made only of whitespace counts as blank and makes read throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> EventingVersion.read(blank));
    }
}
