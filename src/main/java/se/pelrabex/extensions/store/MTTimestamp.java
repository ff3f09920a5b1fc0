/*
 * A named, typed point in time in a repository; setTime and setTitle change it, and save() stores
 * it.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A named point in time stored in a repository, such as the time of an import.
 */
public interface MTTimestamp {

    String getUUID();

    /**
     * @return what the timestamp marks, such as {@code "mt-exp-imp"} for an import
     */
    String getType();

    String getTitle();

    Date getTime();

    void setTime(Date time);

    void setTitle(String title);

    void save();
}
