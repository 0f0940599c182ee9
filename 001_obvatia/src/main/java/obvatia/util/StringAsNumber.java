/*
 * Wraps a code text so that sorted collections order it by compareStringsAsNumbers; equals and
 * hashCode follow the same numeric view, so "007" and "7" are equal and hash alike.
 */
package obvatia.util;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A code shown as text that sorts as a number when it is one ("9" before "10"); texts that are
 * not numbers sort after the numbers, as texts.
 */
public class StringAsNumber implements Comparable<StringAsNumber>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public StringAsNumber(String value) {
		this.value = value;
	}

	/** Compares two codes as numbers when both are numbers, else as texts (numbers first). */
	public static int compareStringsAsNumbers(String s1, String s2) {
		// Nulls sort before everything else, and two nulls are equal.
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		boolean n1 = ABSUtil.containsJustDigits(s1.trim());
		boolean n2 = ABSUtil.containsJustDigits(s2.trim());
		if (n1 && n2)
			return new BigInteger(s1.trim()).compareTo(new BigInteger(s2.trim()));
		if (n1)
			return -1;
		if (n2)
			return 1;
		return s1.compareTo(s2);
	}

	public int compareTo(StringAsNumber o) {
		return compareStringsAsNumbers(value, o == null ? null : o.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StringAsNumber && compareTo((StringAsNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		// Strips leading zeros but keeps the last character, so "007" and "7" both hash as "7" and
		// "000" hashes as "0", matching the numeric equality.
		return value == null ? 0 : value.trim().replaceFirst("^0+(?=.)", "").hashCode();
	}

	@Override
	public String toString() {
		return value == null ? "" : value;
	}
}
