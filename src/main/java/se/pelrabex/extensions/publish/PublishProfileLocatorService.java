package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.util.Collection;

/**
 * Finds publish profiles in one place (the repository, a folder, ...).
 */
public interface PublishProfileLocatorService {

    /**
     * @return the locator's name, used in messages
     */
    String getName();

    /**
     * @return the profiles found
     * @throws IOException if the place cannot be read
     */
    Collection<PublishProfile> findProfiles() throws IOException;
}
