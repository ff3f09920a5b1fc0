/*
 * Keeps both profile type strings as fields besides the message, so a handler can react to the
 * mismatch without parsing text. Being a PublishProfileException, it is also caught by handlers of
 * that type.
 */
package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish service is given a profile of a type it does not read.
 */
public class IncompatibleProfileException extends PublishProfileException {

    private static final long serialVersionUID = 1L;

    private final String serviceType;
    private final String profileType;

    /**
     * @param serviceType the profile type of the service
     * @param profileType the type of the profile it was given
     */
    public IncompatibleProfileException(String serviceType, String profileType) {
        // The values are joined as given, so a null type appears as the word null in the message.
        super("A service of profile type " + serviceType + " cannot use a profile of type " + profileType);
        this.serviceType = serviceType;
        this.profileType = profileType;
    }

    /**
     * @return the profile type of the service
     */
    public String getServiceType() {
        return serviceType;
    }

    /**
     * @return the type of the profile the service was given
     */
    public String getProfileType() {
        return profileType;
    }
}
