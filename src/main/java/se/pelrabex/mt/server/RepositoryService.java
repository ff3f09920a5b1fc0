package se.pelrabex.mt.server;

import java.util.List;

/**
 * The repository part of a repository server's services: what the server offers for creating
 * repositories on it.
 */
public interface RepositoryService {

    /**
     * The repository configuration templates stored on the server, each a record with the
     * template's "uuid", its "name" and its "configuration" XML.
     */
    List<ValueMap> getConfigurationTemplates();
}
