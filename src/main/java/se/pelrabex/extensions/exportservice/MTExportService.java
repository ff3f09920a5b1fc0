package se.pelrabex.extensions.exportservice;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes repository content to an export file (.bmt), the form that the import service reads.
 */
public interface MTExportService {

    /**
     * @return a new, empty export configuration
     */
    MTExportConfig createConfig();

    /**
     * Writes the export file that the configuration describes.
     * @param config the configuration
     * @throws IOException if the file cannot be written
     * @throws XMLStreamException if the content cannot be serialized
     */
    void runExport(MTExportConfig config) throws IOException, XMLStreamException;
}
