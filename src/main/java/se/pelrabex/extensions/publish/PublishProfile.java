package se.pelrabex.extensions.publish;

/**
 * A publish profile: the named settings of one kind of publication (HTML, report, Excel, ...),
 * read by the publish service whose profile type it has.
 */
public interface PublishProfile {

    /**
     * @return the profile's title
     */
    String getTitle();

    /**
     * @return the profile's description
     */
    String getDescription();

    /**
     * @return the profile type, the one of the publish service that reads the profile
     */
    String getType();

    /**
     * @return the profile's settings in the form its publish service stores them, or null if it
     *         has none
     */
    byte[] getProfileData();
}
