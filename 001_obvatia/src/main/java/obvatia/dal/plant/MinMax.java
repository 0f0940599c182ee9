package obvatia.dal.plant;

/**
 * The lowest and highest number used in a range of document numbers; their difference is the
 * gap still free.
 */
class MinMax
{
	private final Object owner;
	private final double min;
	private final double max;

	MinMax(Object owner, double min, double max)
	{
		this.owner = owner;
		this.min = min;
		this.max = max;
	}

	double getDiff()
	{
		return max - min;
	}

	@Override
	public String toString()
	{
		return owner.getClass().getSimpleName() + "[" + min + ".." + max + "]";
	}
}
