/*
 * Compare implementation for String values using compareTo, optionally lowercasing both first so
 * case is ignored.
 */
package vti.util;

/**
 * Compares two strings for sorted of equality
 */

public class StringCompare
extends Compare
{
	boolean ignoreCase;

	public StringCompare(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}


	public StringCompare()
	{
		this(false);
	}


	public boolean less(Object left, Object right)
	{
		if (ignoreCase) {
			left  = ((String) left).toLowerCase();
			right = ((String) right).toLowerCase();
		}

		return ((String)left).compareTo((String)right) < 0;
	}


	/**
	 * Overridden to use a single compareTo rather than two less calls; arguments that are not
	 * Strings raise ClassCastException.
	 */
	public boolean equal(Object left, Object right)
	{
		if (ignoreCase) {
			left  = ((String) left).toLowerCase();
			right = ((String) right).toLowerCase();
		}

		return ((String)left).compareTo((String)right) == 0;
	}
}
