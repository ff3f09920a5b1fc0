package se.pelrabex.extensions.configuration;

/**
 * The application's settings, offered to the modules as a service by the program itself.
 */
public interface ApplicationSettings {
}
