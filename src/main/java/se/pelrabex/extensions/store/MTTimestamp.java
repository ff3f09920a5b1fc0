package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A named point in time stored in a repository, such as the time of an import.
 */
public interface MTTimestamp {

    Date getTime();

    void setTitle(String title);

    void save();
}
