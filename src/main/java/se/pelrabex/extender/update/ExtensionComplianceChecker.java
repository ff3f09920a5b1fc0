/*
 * Reports which installed plug-in bundles cannot be resolved. It asks the PackageAdmin service to
 * resolve all of them in one call, then collects those still in the INSTALLED state. The tracker
 * used to find the service is opened and closed within the call, so no state is kept between
 * calls.
 */
package se.pelrabex.extender.update;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;

/**
 * Finds the installed extensions that do not fit this version of the program: plug-in bundles
 * whose imports (such as the version range of the extension API) the framework cannot resolve,
 * so that they cannot be started.
 */
public class ExtensionComplianceChecker {

    /**
     * Tries to resolve every installed plug-in bundle.
     * @return the plug-in bundles that stay unresolved
     */
    public List<Bundle> checkAll() {
        List<Bundle> plugins = ExtensionFramework.getInstalledPlugins();
        List<Bundle> result = new ArrayList<Bundle>();
        if (plugins.isEmpty()) {
            return result;
        }
        ServiceTracker tracker = ExtensionFramework.createServiceTracker(PackageAdmin.class.getName());
        tracker.open();
        try {
            PackageAdmin admin = (PackageAdmin) tracker.getService();
            if (admin != null) {
                admin.resolveBundles(plugins.toArray(new Bundle[plugins.size()]));
            }
        } finally {
            tracker.close();
        }
        // A bundle that resolved has moved past INSTALLED, so one still there has imports that
        // could not be wired. If no PackageAdmin service was found, no resolve was tried and every
        // plug-in still INSTALLED is reported.
        for (Bundle bundle : plugins) {
            if (bundle.getState() == Bundle.INSTALLED) {
                result.add(bundle);
            }
        }
        return result;
    }
}
