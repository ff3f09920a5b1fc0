/*
 * Light form of an attribute type. It gives the type's identity, title and icon, and the data type
 * and refinement its values are edited and shown with; MTAttributeType adds where it is shown.
 */
package se.pelrabex.extensions.store;

import java.net.URL;

/**
 * The light form of an attribute type: a property that objects of the repository can carry.
 */
public interface MTAttributeTypeHeader {

    String getUUID();

    String getTitle();

    /**
     * @return the id of the attribute data type its values are edited and shown with
     */
    String getDataType();

    URL getIconURL();

    /**
     * @return the refinement of the data type, such as the choices of a list, or null
     */
    String getRefinement();
}
