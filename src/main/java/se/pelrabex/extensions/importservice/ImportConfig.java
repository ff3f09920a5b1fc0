package se.pelrabex.extensions.importservice;

/**
 * The settings of one run of an import service, made by the service and filled in by its dialog.
 */
public interface ImportConfig {
}
