package se.pelrabex.extensions.store;

/**
 * A publish template stored on a server.
 */
public interface MTPublishTemplate {

    /**
     * @return the template file
     */
    byte[] getPublishTemplateData();
}
