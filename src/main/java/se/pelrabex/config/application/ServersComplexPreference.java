/*
 * Holds an ordered list of server entries, kept apart from the node's named children. The parser
 * appends to it with add, and readers see it through getList.
 */
package se.pelrabex.config.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.config.Preference;

/**
 * The list of repository servers an application profile gives, each entry a setting with the
 * server's name, host and port. Like any setting it can also carry flags, e.g. whether the user
 * may edit the list.
 *
 * @param <T> the type of the entries
 */
public class ServersComplexPreference<T extends Preference> extends Preference {

    private final List<T> list = new ArrayList<>();

    public ServersComplexPreference(String name) {
        super(name);
    }

    /**
     * The servers in the order the profile lists them.
     */
    public List<T> getList() {
        // A read-only view, not a copy: entries added later show in a list already returned, and
        // changes go only through add.
        return Collections.unmodifiableList(list);
    }

    /**
     * Adds a server at the end of the list.
     */
    public void add(T server) {
        list.add(server);
    }
}
