package obvatia.util;

import java.io.Serializable;

/** An amount in a table (shown by the amount renderer of the table). */
public class ABSDouble implements Comparable<ABSDouble>, Serializable {

	private static final long serialVersionUID = 1L;

	private final double value;

	public ABSDouble(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public int compareTo(ABSDouble o) {
		return Double.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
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
