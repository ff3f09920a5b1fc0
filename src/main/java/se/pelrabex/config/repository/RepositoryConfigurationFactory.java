/*
 * Hands out the configuration files bundled with the program as text. Every call reads the named
 * resource afresh from this class's own package, with nothing cached.
 */
package se.pelrabex.config.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The repository configurations that ship with the program, as the XML (.mtc) a new repository
 * is created from: the standard and the extended configuration, and the demo configuration, the
 * only one a demo licence gets. Each is a "repository-profile" element whose uuid attribute
 * identifies it.
 */
public final class RepositoryConfigurationFactory {

    /**
     * Only static methods; never instantiated.
     */
    private RepositoryConfigurationFactory() {
    }

    public static String getStandardConfiguration() {
        return read("standard.mtc");
    }

    public static String getExtendedConfiguration() {
        return read("extended.mtc");
    }

    /**
     * The configuration of every repository created under a demo licence.
     */
    public static String getDemoConfiguration() {
        return read("demo.mtc");
    }

    private static String read(String name) {
        // A relative name is resolved in this class's package, and the try-with-resources closes
        // the stream on every path.
        try (InputStream in = RepositoryConfigurationFactory.class.getResourceAsStream(name)) {
            if (in == null) {
                // A null stream means there is no resource of that name. It is reported as
                // IllegalStateException, and read failures become UncheckedIOException, so callers
                // see no checked exception.
                throw new IllegalStateException("Repository configuration missing from the program: " + name);
            }
            // Decoded as UTF-8, whatever the platform's default charset.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
