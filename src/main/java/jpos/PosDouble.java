/*
 * Wraps a double as a Number for numeric table cells; ordering, equality and hash codes all follow
 * Double.compare so they agree, and the value prints without trailing zeros.
 */
package jpos;

import java.math.BigDecimal;

/** A numeric table cell value. */
public class PosDouble extends Number implements Comparable<PosDouble> {

	private static final long serialVersionUID = 1L;
	private final double value;

	public PosDouble(double value) {
		this.value = value;
	}

	/** Parses text such as "12.50" or "1,234.5"; empty or unreadable text gives 0. */
	public PosDouble(String text) {
		this(PosUtils.doubleValFormatted(text));
	}

	@Override public double doubleValue() { return value; }
	@Override public float floatValue() { return (float) value; }
	@Override public int intValue() { return (int) value; }
	@Override public long longValue() { return (long) value; }

	@Override
	public int compareTo(PosDouble o) {
		return Double.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching compareTo.
		return o instanceof PosDouble && Double.compare(value, ((PosDouble) o).value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	/** Plain text without trailing zeros, e.g. 12.5 or 3. */
	@Override
	public String toString() {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		// Going through Double.toString keeps the short decimal form: 12.50 gives "12.5", 3.0
		// gives "3", and 1e20 prints as 100000000000000000000.
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}
}
