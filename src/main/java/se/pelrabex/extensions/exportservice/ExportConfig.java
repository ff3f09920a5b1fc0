package se.pelrabex.extensions.exportservice;

/**
 * The settings of one run of an export service, made by the service and filled in by its dialog.
 */
public interface ExportConfig {
}
