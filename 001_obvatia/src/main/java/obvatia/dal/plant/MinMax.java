/*
 * Stores an inclusive range as two doubles and tests it for overlap against bounds given as longs.
 */
package obvatia.dal.plant;

/**
 * The range of a number sequence (its lowest and highest value); an unknown sequence has the
 * empty range 0..0.
 */
class MinMax
{
	private final double min;
	private final double max;

	MinMax()
	{
		this(0, 0);
	}

	MinMax(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * The lowest and highest number used; the owner only names where they were read.
	 */
	MinMax(Object owner, double min, double max)
	{
		// owner is not stored.
		this(min, max);
	}

	/**
	 * The numbers still free between the two.
	 */
	double getDiff()
	{
		// Example: min 100 and max 250 give 150.
		return max - min;
	}

	/**
	 * Whether the range from..to shares a number with this range.
	 */
	boolean intersect(long from, long to)
	{
		// A 0..0 range reports no overlap, even with 0..0 itself. Bounds are inclusive: for
		// 100..200, the ranges 150..300 and 200..210 overlap, while 201..300 does not.
		if (min == 0 && max == 0)
			return false;
		return from <= max && to >= min;
	}
}
