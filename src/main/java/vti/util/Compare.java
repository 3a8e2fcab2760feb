package vti.util;

/**
 * Class used by sorting functions to tell them
 * whether one object is less than another
 */

public abstract class Compare
{
	public Compare()
	{}

	public abstract boolean less(Object left, Object right);

	public boolean greater(Object left, Object right)
	{
		return less(right, left);
	}

	public boolean equal(Object left, Object right)
	{
		return !less(left, right) && !less(right, left);
	}

	public boolean greaterOrEqual(Object left, Object right)
	{
		return !less(left, right);
	}

	public boolean lessOrEqual(Object left, Object right)
	{
		return !less(right, left);
	}
}
