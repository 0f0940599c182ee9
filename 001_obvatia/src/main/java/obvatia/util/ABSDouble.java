/*
 * Wraps a double so that amounts in tables sort, compare and hash by Double.compare. Two
 * constructors first round or truncate the value to a number of decimals.
 */
package obvatia.util;

import java.io.Serializable;

/** An amount in a table (shown by the amount renderer of the table). */
public class ABSDouble implements Comparable<ABSDouble>, Serializable {

	private static final long serialVersionUID = 1L;

	private final double value;

	public ABSDouble(double value) {
		this.value = value;
	}

	/**
	 * The amount with the number of decimals given: rounded, or cut off when truncate is set.
	 */
	public ABSDouble(double value, int decimals, boolean truncate) {
		if (truncate) {
			double factor = Math.pow(10, decimals);
			// Truncation goes toward zero, ceil for negatives and floor for positives. With 2
			// decimals, 1.239 gives 1.23 and -1.239 gives -1.23.
			this.value = (value < 0 ? Math.ceil(value * factor) : Math.floor(value * factor)) / factor;
		} else {
			// Rounding is half up, through ABSUtil.round.
			this.value = ABSUtil.round(value, decimals);
		}
	}

	public double getValue() {
		return value;
	}

	public int compareTo(ABSDouble o) {
		return Double.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare keeps equals in step with compareTo and hashCode: NaN equals NaN, while
		// 0.0 and -0.0 differ.
		return o instanceof ABSDouble && Double.compare(value, ((ABSDouble) o).value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
