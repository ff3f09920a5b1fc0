package se.pelrabex.extensions.importservice;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * One import of an export file (.bmt): what the file holds and how its content is mapped onto the
 * repository.
 */
public interface MTImportConfig {

    /**
     * @return whether the file was written by a version this import can read
     */
    boolean isCompatibleVersion();

    /**
     * Validates the file's XML parts.
     * @throws SAXException if a part is not valid
     * @throws IOException if the file cannot be read
     */
    void validateXMLFiles() throws SAXException, IOException;

    /**
     * @return the languages that the file holds
     */
    List<MTLanguage> getImportFileLanguages();

    /**
     * @return the layer types that the file holds
     * @throws XMLStreamException if the file's XML cannot be read
     * @throws IOException if the file cannot be read
     */
    List<MTLayerType> getImportFileLayerTypes() throws XMLStreamException, IOException;

    /**
     * @return the title of the colour scheme the file names as the default, or null
     */
    String getDefaultColorSchemeTitle();

    /**
     * @param languageMapping the repository language for each language UUID of the file
     */
    void setLanguageMapping(Map<String, MTLanguage> languageMapping);

    /**
     * @param layerTypeMapping the repository layer type for each layer type UUID of the file
     */
    void setLayerTypeMapping(Map<String, MTLayerType> layerTypeMapping);

    /**
     * @param alwaysOverwrite whether existing objects are overwritten without a merge
     */
    void setAlwaysOverwrite(boolean alwaysOverwrite);

    /**
     * @param createRevisions whether imported objects get a revision
     */
    void setCreateRevisions(boolean createRevisions);

    /**
     * @param importCopies whether the file's objects are imported as new copies
     */
    void setImportCopies(boolean importCopies);

    /**
     * @param keepUsers whether the users that the file names are kept on the objects
     */
    void setKeepUsersFromImportFile(boolean keepUsers);
}
