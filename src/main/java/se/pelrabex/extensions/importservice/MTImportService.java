package se.pelrabex.extensions.importservice;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Reads an export file (.bmt) into the current repository, merging with what it already holds.
 */
public interface MTImportService {

    /**
     * @param file the export file
     * @return a configuration for importing that file
     * @throws IOException if the file cannot be read
     * @throws XMLStreamException if the file's XML cannot be read
     * @throws SAXException if the file's XML cannot be parsed
     */
    MTImportConfig createConfig(File file) throws IOException, XMLStreamException, SAXException;

    /**
     * Runs the import that the configuration describes.
     * @param config the configuration
     * @param callback told of progress, conflicts and created objects
     * @throws IOException if the file cannot be read
     * @throws XMLStreamException if the file's XML cannot be read
     */
    void runImport(MTImportConfig config, MTImportCallback callback) throws IOException, XMLStreamException;
}
