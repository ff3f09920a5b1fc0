package galvovan;

import se.pelrabex.extensions.configuration.ApplicationSettings;

/**
 * The program's {@link ApplicationSettings} service, registered on the system bundle when the
 * extension framework starts, so that modules can find that the application's settings are
 * present. The service interface asks for no member.
 */
public class ApplicationSettingsService implements ApplicationSettings {
}
