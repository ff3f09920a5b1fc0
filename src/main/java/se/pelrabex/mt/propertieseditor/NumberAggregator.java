/*
 * Totals a column of number attributes: either their sum or, with average set, the mean of the
 * values that parse. The result is a PreparedValue of the number type with an empty refinement.
 */
package se.pelrabex.mt.propertieseditor;

import galvovan.language.Babel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * Sums up a column of numbers for the attribute table's footer: their sum or their average.
 * Empty values and values that are no number are left out.
 */
public class NumberAggregator implements AttributeAggregator {

    private final boolean average;

    /**
     * @param average true for the average, false for the sum
     */
    public NumberAggregator(boolean average) {
        this.average = average;
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        // Answers true for the standard number type only.
        return type == StandardDataType.NUMBER;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle()
                .getString(average ? "NumberAggregator.average" : "NumberAggregator.sum");
    }

    @Override
    public String getID() {
        // Distinct IDs, so the sum and average variants count as two aggregators.
        return average ? "se.pelrabex.number.average" : "se.pelrabex.number.sum";
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType) {
        return new PreparedValue(value, refinement, dataType);
    }

    @Override
    public PreparedAttribute aggregate(List<PreparedAttribute> values) {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (PreparedAttribute value : values) {
            // A value that does not parse counts toward neither the sum nor the count.
            BigDecimal number = StandardDataType.parseNumber(value.getValue());
            if (number != null) {
                sum = sum.add(number);
                count++;
            }
        }
        String result;
        if (!average) {
            result = sum.toPlainString();
        } else if (count == 0) {
            // With nothing to divide by, the average is empty, while the sum of no values is "0".
            result = "";
        } else {
            // Values 4 and 16 give 20 / 2 = 10, which stripTrailingZeros turns into 1E+1 and
            // toPlainString writes as "10"; 1 / 3 is cut to 16 digits by DECIMAL64.
            result = sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
        }
        return new PreparedValue(result, "", StandardDataType.NUMBER);
    }
}
