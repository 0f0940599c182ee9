/*
 * compareTo ignores scale, so isGE(1.0, 1.00) is true even though the two values are not equal by
 * equals.
 */
package obvatia.util;

import java.math.BigDecimal;

/** Comparisons of decimal numbers by value (scale ignored). */
public class BigDecimalUtilities {

	private BigDecimalUtilities() {
	}

	/** Whether a is greater than or equal to b. */
	public static boolean isGE(BigDecimal a, BigDecimal b) {
		return a.compareTo(b) >= 0;
	}
}
