package se.pelrabex.mt.modules;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.activation.Activation;

/**
 * Stand-in for the licence service of the activation module, whose licence server can't be had
 * here. A licence that can't be checked is a demo licence: this service always answers with the
 * demo licence and its limits, whatever key the profile holds.
 */
public class ActivationActivator implements BundleActivator {

    /** The number of models a repository may hold under the demo licence. */
    static final int DEMO_MODEL_LIMIT = 10;
    /** The number of symbols a repository may hold under the demo licence. */
    static final int DEMO_SYMBOL_LIMIT = 100;

    @Override
    public void start(BundleContext context) {
        context.registerService(Activation.class, new DemoActivation(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    /** The demo licence: no licensee, no expiry, the demo limits. */
    private static class DemoActivation implements Activation {

        @Override
        public boolean isDemoLicense() {
            return true;
        }

        @Override
        public int getSymbolLimits() {
            return DEMO_SYMBOL_LIMIT;
        }

        @Override
        public int getModelLimits() {
            return DEMO_MODEL_LIMIT;
        }

        /** The key the profile names, which could not be checked. */
        @Override
        public String getLicenseKey() {
            return System.getProperty("mt.profile-license-key", "");
        }

        @Override
        public Date getActivated() {
            return null;
        }

        @Override
        public Date getExpires() {
            return null;
        }

        @Override
        public String getVersion() {
            return System.getProperty("2c8.version", "");
        }

        @Override
        public String getFirstName() {
            return "";
        }

        @Override
        public String getLastName() {
            return "";
        }

        @Override
        public String getUsername() {
            return "";
        }

        @Override
        public String getCompany() {
            return "";
        }

        @Override
        public String getDepartment() {
            return "";
        }

        @Override
        public String getCountry() {
            return "";
        }

        @Override
        public String getEmail() {
            return "";
        }

        @Override
        public String getPhone() {
            return "";
        }

        @Override
        public String getReference() {
            return "";
        }

        @Override
        public List<URL> getRssFeeds() throws IOException {
            return Collections.emptyList();
        }
    }
}
