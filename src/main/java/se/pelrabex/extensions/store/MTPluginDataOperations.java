package se.pelrabex.extensions.store;

/**
 * The operations a repository has plug-ins run on their stored data, such as translating it to
 * another language; names the form in which one piece of that data is handed to its plug-in.
 */
public interface MTPluginDataOperations {

    /**
     * One piece of stored plug-in data handed to the plug-in that owns it.
     */
    interface Data {
    }
}
