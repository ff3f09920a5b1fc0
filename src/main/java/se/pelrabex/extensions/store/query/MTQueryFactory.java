package se.pelrabex.extensions.store.query;

/**
 * Makes the queries on the objects of one workspace, one kind of object each; a workspace gives a
 * new factory for every query.
 */
public interface MTQueryFactory {

    /**
     * @return a query on the models
     */
    MTModelQuery models();

    /**
     * @return a query on the symbols
     */
    MTSymbolQuery symbols();

    /**
     * @return a query on the documents
     */
    MTDocumentQuery documents();

    /**
     * @return a query on the variables
     */
    MTQuery variables();

    /**
     * @return a query on the images
     */
    MTQuery images();

    /**
     * @return a query on the timestamps
     */
    MTQuery timestamps();

    /**
     * @return a query on the colour schemes
     */
    MTQuery colorSchemes();

    /**
     * @return a query on the publish profiles
     */
    MTQuery publishProfiles();

    /**
     * @return a query on the document types
     */
    MTQuery documentTypes();

    /**
     * @return a query on the lists
     */
    MTQuery lists();

    /**
     * @return a query on the categories
     */
    MTQuery categories();

    /**
     * @return a query on the statuses
     */
    MTQuery statuses();

    /**
     * @return a query on the layer types
     */
    MTQuery layerTypes();

    /**
     * @return a query on the attribute types
     */
    MTQuery attributeTypes();
}
