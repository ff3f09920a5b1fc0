/*
 * Configures the JVM's HTTP proxy system properties, but only when the application profile enables
 * a proxy. Host, port, credentials and non-proxy hosts already set as system properties take
 * precedence, and the profile fills in only what is missing. If no host results, the operating
 * system's proxy selector is consulted instead. When both a user and a password are known, a
 * default authenticator is installed that answers proxy challenges only.
 */
package galvovan;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxySetup {

    public void run() {
        // check if proxy settings are enabled in configuration file
        if (!ApplicationProfileDudemeister.instance().isProxyEnabled()) {
            return;
        }

        // try setting proxy host/port from settings if it isn't already set in system properties
        String host = System.getProperty("http.proxyHost");
        if (host == null) {
            host = ApplicationProfileDudemeister.instance().getProxyHost();
            if (host != null && !host.isEmpty()) {
                System.setProperty("http.proxyHost", host);
            }
        }
        String port = System.getProperty("http.proxyPort");
        if (port == null) {
            port = ApplicationProfileDudemeister.instance().getProxyPort();
            if (port != null && !port.isEmpty()) {
                System.setProperty("http.proxyPort", port);
            }
        }
        
        // An empty profile host counts as none and falls back to the operating system settings.
        if(host == null || host.isEmpty()) {
            setSystemProxy();
        }
    
        // try setting authentication
        String _user = System.getProperty("http.proxyUser", null);
        if (_user == null) {
            _user = ApplicationProfileDudemeister.instance().getProxyUser();
        }
        String _pass = System.getProperty("http.proxyPassword", null);
        if (_pass == null) {
            _pass = ApplicationProfileDudemeister.instance().getProxyPassword();
        }
        // An authenticator is installed only when both user and password are known. It answers
        // the proxy's authentication requests in the JVM with them, and no other server's.
        if (_user != null && _pass != null) {
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Setting default authenticator for proxy authentication");
            final String user = _user;
            final String password = _pass;
            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
                }
            });
        }

        // try setting non proxy hosts if it isn't already set
        String nonProxyHosts = System.getProperty("http.nonProxyHosts", null);
        if (nonProxyHosts == null) {
            nonProxyHosts = ApplicationProfileDudemeister.instance().getNonProxyHosts();
            if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
                System.setProperty("http.nonProxyHosts", nonProxyHosts);
            }
        }
        // This runs on every enabled run, so it also resets the "true" that setSystemProxy set.
        System.setProperty("java.net.useSystemProxies", "false");
    }

    private void setSystemProxy() {
    // Use proxy settings from OS
            System.setProperty("java.net.useSystemProxies", "true");
            List l = null;
            try {
                // An arbitrary http URI, used only to ask the selector which proxy it would choose
                // for http traffic.
                l = ProxySelector.getDefault().select(new URI("http://foo/bar"));
            } catch (URISyntaxException ignore) {
            }
            if (l != null) {
                // When several proxies are returned, each one with an address overwrites the
                // previous one, so the last one wins.
                for (Iterator iter = l.iterator(); iter.hasNext();) {
                    Proxy proxy = (Proxy) iter.next();
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    // A direct connection reports no address and is skipped, leaving
                    // http.proxyHost unset.
                    if (addr != null) {
                        System.setProperty("http.proxyHost", addr.getHostName());
                        System.setProperty("http.proxyPort", Integer.toString(addr.getPort()));
                    }
                }
            }
        
        }
}
