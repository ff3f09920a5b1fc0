/*
 * Runs ProxySetup with the proxy enabled in the profile and a proxy user and password in system
 * properties. It then checks that the default Authenticator gives no credentials to a server
 * request and gives the proxy user to a proxy request.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.URL;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy set up as the program does at start, with the proxy enabled in the settings and its
 * user and password given as system properties.
 */
class ProxySetupTest {

    @TempDir
    Path folder;

    @AfterEach
    void reset() {
        // The default authenticator, the system properties and the profile flag are JVM-wide, so
        // they are reset here to keep them out of other tests.
        Authenticator.setDefault(null);
        for (String p : new String[] {"http.proxyHost", "http.proxyUser", "http.proxyPassword", "java.net.useSystemProxies"}) {
            System.clearProperty(p);
        }
        ApplicationProfileDudemeister.instance().setProxyEnabled(false);
    }

    @Test
    void theProxyUserAndPasswordGoToTheProxyAlone() throws Exception {
        System.setProperty("2c8.appdata.settings", folder.toString());
        ApplicationProfileDudemeister.instance().setProxyEnabled(true);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyUser", "puser");
        System.setProperty("http.proxyPassword", "ppass");
        new ProxySetup().run();

        URL url = new URL("http://localhost/");
        // The same host is asked twice, with only the requestor type and port telling server from
        // proxy.
        assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 80, "http", "origin", "basic", url,
                RequestorType.SERVER), "a server's request gets nothing");
        assertEquals("puser", Authenticator.requestPasswordAuthentication("localhost", null, 3128, "http", "proxy",
                "basic", url, RequestorType.PROXY).getUserName());
    }
}
