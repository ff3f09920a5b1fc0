package se.pelrabex.extensions.activation;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * The licence service: who the program is licensed to, whether the licence is a demo licence and
 * the limits that a demo licence sets.
 */
public interface Activation {

    /**
     * @return true if the licence is a demo licence (or could not be checked)
     */
    boolean isDemoLicense();

    /**
     * @return the number of symbols a repository may hold under a demo licence
     */
    int getSymbolLimits();

    /**
     * @return the number of models a repository may hold under a demo licence
     */
    int getModelLimits();

    /**
     * @return the licence key
     */
    String getLicenseKey();

    /**
     * @return when the licence was activated
     */
    Date getActivated();

    /**
     * @return when the licence expires, or null if it does not
     */
    Date getExpires();

    /**
     * @return the version the licence is for
     */
    String getVersion();

    /**
     * @return the licensee's first name
     */
    String getFirstName();

    /**
     * @return the licensee's last name
     */
    String getLastName();

    /**
     * @return the licensee's user name
     */
    String getUsername();

    /**
     * @return the licensee's company
     */
    String getCompany();

    /**
     * @return the licensee's department
     */
    String getDepartment();

    /**
     * @return the licensee's country
     */
    String getCountry();

    /**
     * @return the licensee's e-mail address
     */
    String getEmail();

    /**
     * @return the licensee's phone number
     */
    String getPhone();

    /**
     * @return the licence's reference
     */
    String getReference();

    /**
     * @return the news feeds that the licence adds to the start pages
     * @throws IOException if the feeds cannot be read
     */
    List<URL> getRssFeeds() throws IOException;
}
