package se.pelrabex.extensions.attribute;

import java.util.List;

/**
 * Sums up a column of attribute values (a count, a total, ...) for the attribute table's footer.
 */
public interface AttributeAggregator {

    /**
     * @param type a data type
     * @return whether this aggregator can sum up values of that type
     */
    boolean isSupported(AttributeDataType type);

    /**
     * @return the aggregator's name as shown to the user
     */
    String getName();

    /**
     * @return the aggregator's id
     */
    String getID();

    /**
     * Prepares one stored value for aggregation.
     * @param value the stored value
     * @param refinement the refinement of the attribute type
     * @param dataType the data type of the value, or null if it is unknown
     * @return the prepared value
     */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType);

    /**
     * @param values the prepared values of a column
     * @return the aggregated value
     */
    PreparedAttribute aggregate(List<PreparedAttribute> values);
}
